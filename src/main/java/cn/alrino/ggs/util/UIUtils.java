/*
 * Static UI helpers built around one shared Handler and the display density, which init stores and
 * later calls depend on. toast, toastLong and post run work through that Handler, so init must run
 * before them. computeDP and getDefaultChartRenderer use the stored density. share and shareT
 * shrink the first picture with downsizeImage, open a one-key share panel, and on success send a
 * reward request over HTTP. intentShare and shareOld use the system chooser instead, and the
 * remaining helpers check ListView scroll edges, hide the keyboard and round bitmaps.
 */
package cn.alrino.ggs.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.GGSApplication;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.LoginModel;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class UIUtils {
	/**
	 * Stays 1.0 until init runs, so computeDP called before init returns dp values unscaled.
	 */
	private static float sDisplayDensity = 1.0f;
	/** 全局的handler */
	private static Handler mHandler;
	
	/**
	 * 初始化
	 */
	public static void init() {
		DisplayMetrics dm = GGSApplication.get().getResources().getDisplayMetrics();
		sDisplayDensity = dm.density;
		
		// The Handler binds to the looper of the thread that calls init, and every toast and
		// posted task later runs on that thread; calling them before init fails because the field
		// is still null.
		mHandler = new Handler();
	}
	
	/**
	 * 获取像素密度
	 * @return
	 */
	public static float getDisplayDensity() {
		return sDisplayDensity;
	}
	
	/**
	 * dp转换成px
	 * @param dp
	 * @return
	 */
	public static int computeDP(int dp) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: with density
		// 1.5, 10dp gives 15.5 and becomes 15, and 11dp gives 17.0 and becomes 17.
		return (int) (dp * sDisplayDensity + 0.5f);
	}
	
	public static void toast(int resId) {
		// Resolves the resource string at call time and shows it through the Handler-posted short
		// toast.
		toast(GGSApplication.get().getString(resId));
	}
	
	public static void toast(final String text) {
		// Posting lets callers on any thread ask for a toast, since the toast is created on the
		// Handler's thread rather than the caller's.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(GGSApplication.get(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void toastLong(final String text) {
		// Same path as toast, but with the long duration.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(GGSApplication.get(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * 提交任务到主线程
	 * @param task
	 */
	public static void post(Runnable task) {
		mHandler.post(task);
	}
	
	/**
	 * 查看 ListView 是否 在顶部
	 * @param listView
	 * @return
	 */
	public static boolean isAtTop(ListView listView) {
		// A null or empty adapter counts as at the top. Otherwise the first row must be position 0
		// and its top edge must be exactly 0, so a partly scrolled first row returns false.
		boolean atTop = false;
		
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null && !adapter.isEmpty()) {
			int position = listView.getFirstVisiblePosition();
			if (position == 0) {
				View topView = listView.getChildAt(0);
				atTop = topView != null && topView.getTop() == 0;
			}
		} else {
			atTop = true;
		}
		
		return atTop;
	}
	
	/**
	 * 查看 ListView 是否在底部
	 * @param listView
	 * @return
	 */
	public static boolean isAtBottom(ListView listView) {
		// A null or empty adapter returns false here, unlike isAtTop.
		boolean atBottom = false;
		
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null && !adapter.isEmpty()) {
			int lastPosition = adapter.getCount() - 1;
			int visibleLastPosition = listView.getLastVisiblePosition();
			if (lastPosition == visibleLastPosition) {
				// getChildAt indexes only the views on screen, so the last row's child index is
				// its position minus the first visible position: with rows 10 to 17 visible, the
				// last row is child 7.
				int maxLastPosition = visibleLastPosition - listView.getFirstVisiblePosition();
				View lastVisibleView = listView.getChildAt(maxLastPosition);
				// The last row must be fully shown, meaning its bottom must not pass the
				// ListView's height.
				if (lastVisibleView != null
						&& lastVisibleView.getBottom() <= listView.getHeight()) {
					atBottom = true;
				}
			}
		}
		
		return atBottom;
	}
	
	public static void hideInputMethod(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard tied to the view's window token; HIDE_NOT_ALWAYS leaves it open if it
		// was shown with the forced flag.
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 默认的图表渲染器
	 * @return
	 */
	public static XYMultipleSeriesRenderer getDefaultChartRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setMarginsColor(Color.WHITE);
		// Every size goes through computeDP, so the chart scales with screen density; the second
		// margin entry is 40dp and the other three are 10dp.
		renderer.setMargins(new int[]{UIUtils.computeDP(10), UIUtils.computeDP(40), UIUtils.computeDP(10), UIUtils.computeDP(10)});
		
		renderer.setAxisTitleTextSize(UIUtils.computeDP(12));
		renderer.setLabelsTextSize(UIUtils.computeDP(10));
		renderer.setPointSize(UIUtils.computeDP(5));
		
		renderer.setXLabelsPadding(UIUtils.computeDP(5));
		renderer.setYLabelsPadding(UIUtils.computeDP(5));
		
		renderer.setDisplayValues(true);
		renderer.setShowTickMarks(true);
		renderer.setAxesColor(0xffacdba1);
		renderer.setLabelsColor(Color.DKGRAY);
		renderer.setXLabelsColor(Color.DKGRAY);
		renderer.setYLabelsColor(0, Color.DKGRAY);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		
		// 禁止缩放和拖动
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false);
		
		// 不显示图例
		renderer.setShowLegend(false);
		
		// Exactly one series renderer is added, so the fill loop below touches only this one.
		XYSeriesRenderer scoreRenderer = new XYSeriesRenderer();
		// 线条颜色
		scoreRenderer.setColor(0xff63c5fc);
		// 坐标点样式
		scoreRenderer.setPointStyle(PointStyle.CIRCLE);
		renderer.addSeriesRenderer(scoreRenderer);
		
		// 设置坐标点填充
		int seriesCount = renderer.getSeriesRendererCount();
		// Turns on point filling for every series renderer present at this point, so any renderer
		// added earlier would be filled too.
		for (int i = 0; i < seriesCount; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			seriesRenderer.setFillPoints(true);
		}
		return renderer;
	}
	
		
	/**
	 * 一键分享
	 * @param context Activity
	 * @param text
	 * @param picPathes
	 */
	public static void share(Context context, final String text, final ArrayList<String> picPathes) {
		// ShareSDK is initialised with the given context before the OnekeyShare panel is
		// configured and then shown at the end.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		
		
		
		// The shared text is the caller's text placed between a fixed prefix and the site link,
		// joined with no separator.
		oks.setText("我在果果树上发布了一条动态:"+text+"http://share.example/mobileWeb/mobileIndex.html");
		// picPathes must hold at least one entry, because get(0) throws on an empty list; any
		// later paths are ignored.
		String picPath = picPathes.get(0);
		try{
			File f = new File(picPath);
			// A failure while shrinking is logged and the original path is kept, so the share
			// still goes ahead with the full-size picture.
			f = UIUtils.downsizeImage(100, 100, f);
			picPath = f.getAbsolutePath();
		}catch(Exception e){
			DebugUtils.e(e);
		}
		oks.setImagePath(picPath);	
	    oks.setTitleUrl("http://share.example/mobileWeb/mobileIndex.html");
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://share.example/mobileWeb/mobileIndex.html");
		oks.setUrl("http://share.example/mobileWeb/mobileIndex.html");
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// For the platforms named in these checks, the composed text becomes the title and
				// the body is replaced by a fixed app description; other platforms keep the text
				// as set.
				String plat = platform.getName() ;
			    if ("Wechat".equals(plat) || "WechatMoments".equals(plat)) 
			    {
			        //微信和微信朋友圈中标题即微信分享的文字
			        String text = paramsToShare.getText() ;
			        paramsToShare.setTitle(text) ;
			        //文本设置为应用描述
			        paramsToShare.setText("果果树\n便利的家校联系软件");
			        
			    }else if ("QZone".equals(plat)) //QZone平台
			    {
			        //标题、标题url、描述会显示，图片可显示也可不显示
			        String text = paramsToShare.getText() ;
			        paramsToShare.setTitle(text) ;
			        paramsToShare.setText("果果树\n便利的家校联系软件");
			    }
				
			}
		});
		
		// 分享结果回调
	    oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {                        // 分享失败的回调
                // toast posts through the shared Handler, so the message appears even if this
                // callback arrives off that thread.
                toast("分享失败");
            }

            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                // 分享成功的回调
            	UIUtils.toast("分享成功");
                // After a successful share, sends the cached access token and a fixed rule id to
                // the API's integral endpoint; the reply is only printed.
                Map<String,String> params = new HashMap<String,String>();
            	params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
            	params.put("ruleId", "356c6f73-90a5-4735-9951-02d8c8148f5e");
                HttpUtils.getState(new Handler(), Config.API_URL+"GgsInfomation/OpenApiIntegral/AddIntegralInCome", params, new IDataListener() {
					
					@Override
					public void onCompleted(String result) {
						System.out.println(result);
					}
				});
            }

            // A cancelled share does nothing and shows no message.
            @Override
            public void onCancel(Platform arg0, int arg1) {                       // 分享取消的回调
                
            }

        });
		
		// 启动分享GUI
		oks.show(context);
		
	}
	
	/**
	 * 一键分享(附带个人注册链接)
	 * @param context Activity
	 * @param text
	 * @param picPathes
	 */
	public static void shareT(Context context, final String text, final ArrayList<String> picPathes) {
		ShareSDK.initSDK(context);

		// Needs a cached login model that holds a personal model, because its personal ID is read
		// for each link below.
		LoginModel model = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		
		
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		
		
		
		// Unlike share, the caller's text is used unchanged, and the links carry the user's
		// personal ID as the p parameter.
		oks.setText(text);
		String picPath = picPathes.get(0);
		try{
			File f = new File(picPath);
			f = UIUtils.downsizeImage(100, 100, f);
			picPath = f.getAbsolutePath();
		}catch(Exception e){
			DebugUtils.e(e);
		}
		oks.setImagePath(picPath);	
	    oks.setTitleUrl("http://app.example:9090/RegistAsk/doLogin?p="+model.getPersonalModel().getPersonalID().toString());
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://app.example:9090/RegistAsk/doLogin?p="+model.getPersonalModel().getPersonalID().toString());
		oks.setUrl("http://app.example:9090/RegistAsk/doLogin?p="+model.getPersonalModel().getPersonalID().toString());
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				String plat = platform.getName() ;
			    // Same platform handling as share: the title takes the text and the body becomes
			    // the fixed description.
			    if ("Wechat".equals(plat) || "WechatMoments".equals(plat)) 
			    {
			        //微信和微信朋友圈中标题即微信分享的文字
			        String text = paramsToShare.getText() ;
			        paramsToShare.setTitle(text) ;
			        //文本设置为应用描述
			        paramsToShare.setText("果果树\n便利的家校联系软件");
			        
			    }else if ("QZone".equals(plat)) //QZone平台
			    {
			        //标题、标题url、描述会显示，图片可显示也可不显示
			        String text = paramsToShare.getText() ;
			        paramsToShare.setTitle(text) ;
			        paramsToShare.setText("果果树\n便利的家校联系软件");
			    }
				
			}
		});
		
		// 分享结果回调
	    oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {                        // 分享失败的回调
                toast("分享失败");
            }

            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {		// 分享成功的回调
            	UIUtils.toast("分享成功");
                // Completion is handled the same way as in share: a toast, then the reward
                // request.
                Map<String,String> params = new HashMap<String,String>();
            	params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
            	params.put("ruleId", "356c6f73-90a5-4735-9951-02d8c8148f5e");
                HttpUtils.getState(new Handler(), Config.API_URL+"GgsInfomation/OpenApiIntegral/AddIntegralInCome", params, new IDataListener() {
					
					@Override
					public void onCompleted(String result) {
						System.out.println(result);
					}
				});
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {                       // 分享取消的回调
                
            }

        });
		
		// 启动分享GUI
		oks.show(context);
	}
	
	
	/**
	 * 一键分享
	 * @param context Activity
	 * @param subject
	 * @param text
	 * @param picPathes
	 */
	protected static void intentShare(Context context, String subject, String text, ArrayList<String> picPathes) {
		// Each path becomes a file Uri in the same order; an empty list sends an empty stream
		// list.
		ArrayList<Uri> picUris = new ArrayList<Uri>();
		for (String picPath : picPathes) {
			picUris.add(Uri.fromFile(new File(picPath)));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, picUris);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_TITLE, subject);
		// FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			// When no app can take the share, startActivity throws ActivityNotFoundException and a
			// toast is shown instead.
			context.startActivity(Intent.createChooser(intent, "请选择"));
		} catch (ActivityNotFoundException ex) {
			toast("请安装支持分享功能的应用, 如：微信，新浪微博，腾讯微博等");
		}
	}
	
	/**
	 * 一键分享(仅文本)
	 * @param context
	 * @param subject
	 * @param text
	 */
	@Deprecated
	public static void shareOld(Context context, String subject, String text) {
		// Text-only variant that sends a subject and plain text with no images.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		try {
			context.startActivity(Intent.createChooser(intent, "分享到"));
		} catch (ActivityNotFoundException ex) {
			toast("请安装支持分享功能的应用, 如：新浪微博，腾讯微博等");
		}
	}
	
	/**
	 * 将图片按比例缩小到指定的最大宽高以内，超出时写入临时JPEG文件，否则返回原文件
	 * 
	 * @param maxWidth 最大宽度
	 * @param maxHeight 最大高度
	 * @param srcFile 原图像文件
	 * @return 缩小后的图像文件或原文件
	 * @throws IOException 
	 */
	public static File downsizeImage(
			int maxWidth, 
			int maxHeight, 
			File srcFile
			) throws IOException {
		// Zero or negative limits are rejected before any decoding.
		if (maxWidth <= 0|| maxHeight <= 0 ) {
			throw new IllegalArgumentException
				( "negative max width/height: " 
				+ maxWidth + "/" + maxHeight 
				);
		}
		if (srcFile == null) {
			throw new NullPointerException( "src file null" );
		}
		
		File dstFile = srcFile;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decoding reads width and height without allocating pixels. A file that
		// cannot be decoded leaves both at -1, so no limit is exceeded and srcFile is returned
		// unchanged.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( srcFile.getAbsolutePath() , opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		
		if(w > maxWidth || h > maxHeight){
			// 根据指定的边长缩放图片
			float scaleW = 1.0F * maxWidth / w;
			float scaleH = 1.0F * maxHeight / h;
			// The smaller ratio keeps the aspect ratio and fits both limits: a 400x200 image with
			// limits of 100x100 gives scaleW 0.25, scaleH 0.5 and scale 0.25, so the result is
			// 100x50.
			float scale = Math.min(scaleW , scaleH);
			int newWidth = (int) (w*scale+0.5f);
			int newHeight = (int) (h*scale+0.5f);
			// Decodes the full bitmap and scales it with filtering off.
			Bitmap bmp = Bitmap.createScaledBitmap
				( BitmapFactory.decodeFile( srcFile.getAbsolutePath() )
				, newWidth , newHeight
				, false );
			
			File tmpFile = FileUtils.createGGSTempFile("jpg");
			FileOutputStream fos = new FileOutputStream(tmpFile);
			// Writes the scaled bitmap as JPEG at quality 80 into a new temp file, which becomes
			// the result; images within the limits return the same File object.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			dstFile = tmpFile;
		}
		return dstFile;

	}
	
	public static Bitmap circleBitmap(Context context ,Bitmap bitmap, float roundPx) {
		// Draws into a new ARGB_8888 bitmap of the same size, so areas outside the rounded shape
		// stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);


		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was just painted, cutting
		// the bitmap to that shape; a roundPx of half the side of a square bitmap gives a circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		//图片自适应缩放
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		Matrix matrix = new Matrix();
		// Scales by density divided by 1.5, so a 100px result stays 100px at density 1.5 and
		// becomes 200px at density 3.
		matrix.postScale(dm.density/1.5f, dm.density/1.5f);
		Bitmap resizeBmp = Bitmap.createBitmap(output, 0, 0,output.getWidth(), output.getHeight(), matrix,true); 

		return resizeBmp;
	}
	
}
