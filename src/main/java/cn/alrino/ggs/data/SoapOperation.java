/*
 * Sends one SOAP call over HTTP POST and returns the text held in the reply's OperationName plus
 * Result element. invoke runs the request through executeInterruptably with the caller's timeout.
 * Inside it, getRequestXml fills the envelope template from the parameters in mParams, and
 * extractJSON parses the reply with a SAX handler that collects that element's text. Each invoke
 * builds its own HTTP client and shuts it down afterwards, so no connection state is kept between
 * calls.
 */
package cn.alrino.ggs.data;

import android.util.Log;

import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SoapOperation extends BaseOperation
{

	private static final String SOAP_REQUEST_XML_TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><{$operationName} xmlns=\"{$namespace}\">{$params}</{$operationName}></soap:Body></soap:Envelope>";
	private String mRequestUrl;
	private String mOperationName;
	private String mActionUrl;

	protected SoapOperation()
	{
		// The default constructor needs the subclass to be nested in another class; for a
		// top-level class getEnclosingClass returns null and this line throws.
		final String serviceName = getClass().getEnclosingClass()
				.getSimpleName();
		mOperationName = getClass().getSimpleName();
		// Example: an operation Login nested in UserService posts to the base URL plus
		// UserService/ and sends an action ending in IUserService/Login.
		mRequestUrl = WSDLs.BASE_REQUEST_URL + serviceName + "/";
		mActionUrl = "http://tempuri.org/I" + serviceName + "/" + mOperationName;
	}

	/**
	 * 其它特殊命名的SOAP服务
	 */
	protected SoapOperation(String operation, String requestUrl, String actionUrl)
	{
		mOperationName = operation;
		mRequestUrl = requestUrl;
		mActionUrl = actionUrl;
	}

	@Override
	public String invoke(final long timeout, final TimeUnit unit)
			throws IOException, InterruptedException, TimeoutException
	{

		String jsonString = executeInterruptably(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				Log.w("URL", mRequestUrl);
				HttpPost httpPost = new HttpPost(mRequestUrl);

				httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
				// The SOAPAction header carries the action string chosen in the constructor.
				httpPost.setHeader("SOAPAction", mActionUrl);
				final String requestXml = getRequestXml();
				System.out.println("XML:" + requestXml);
				httpPost.setEntity(new EntityTemplate(new ContentProducer()
				{
					public void writeTo(OutputStream out) throws IOException
					{
						Writer writer = new OutputStreamWriter(out, "UTF-8");
						writer.write(requestXml);
						// Flushing pushes the buffered UTF-8 bytes into out before writeTo
						// returns.
						writer.flush();
					}
				}));

				DefaultHttpClient client = new DefaultHttpClient();
				try
				{
					HttpResponse response = client.execute(httpPost);
					HttpEntity resEntity = response.getEntity();

					StringBuilder responseString = new StringBuilder();
					Scanner scanner = new Scanner(resEntity.getContent());
					while (scanner.hasNextLine())
					{
						// Every line, the last included, gets a trailing newline.
						responseString.append(scanner.nextLine()).append("\n");
					}
					scanner.close();

					String jsonString = extractJSON(responseString.toString());

					return jsonString;
				}
				finally
				{
					// Runs on success or exception, releasing the connections of this call's
					// client.
					client.getConnectionManager().shutdown();
				}
			}
		}, timeout, unit);

		return jsonString;
	}

	/**
	 * 拼成请求的xml
	 */
	private String getRequestXml()
	{
		String requestXml = SOAP_REQUEST_XML_TEMPLATE.replace("{$namespace}",
				"http://tempuri.org/");
		requestXml = requestXml.replace("{$operationName}", mOperationName);

		// 保持参数的顺序，不要轻易换
		List<String> postParamNames = new ArrayList<String>();
		Class<?> clazz = this.getClass();
		// With @ParamOrder, only names that are both listed and set are sent, in listed order; set
		// parameters missing from the list are dropped. Without it, order follows whatever
		// mParams.keySet yields.
		if (clazz.isAnnotationPresent(ParamOrder.class))
		{
			String[] orderedParamNames = clazz
					.getAnnotation(ParamOrder.class).value();
			for (String paramName : orderedParamNames)
			{
				if (mParams.containsKey(paramName))
				{
					postParamNames.add(paramName);
				}
			}
		}
		else
		{
			postParamNames.addAll(mParams.keySet());
		}

		StringBuilder params = new StringBuilder();
		for (String paramName : postParamNames)
		{
			Object value = mParams.get(paramName);
			// A String[] becomes one escaped d4p1:string child per item; for example, tags holding
			// a and b yields a tags element with two d4p1:string children, a then b.
			if (value instanceof String[])
			{
				params.append("<" + paramName + " xmlns:d4p1=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
				String[] items = (String[]) value;

				for (String item : items)
				{
					params.append("<d4p1:string>").append(
							TextUtils.escapeForXML(item)).append(
							"</d4p1:string>");
				}
				params.append("</" + paramName + ">");
			}
			else
			{
				// Other values go through String.valueOf, so a null value is sent as the text
				// null.
				params.append("<" + paramName + ">")
						.append(TextUtils.escapeForXML(String.valueOf(value)))
						.append("</" + paramName + ">");
			}
		}
		DebugUtils.e(mOperationName + ": " + params);

		requestXml = requestXml.replace("{$params}", params);
		return requestXml;
	}

	/**
	 * 从返回的XML中得到Json字符串
	 *
	 * @param xml
	 */
	private String extractJSON(String xml)
	{
		String result = null;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 不解析外部实体
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();

			// Example: operation Login reads the text of the LoginResult element.
			JSONExtractor extractor = new JSONExtractor(mOperationName
					+ "Result");
			sp.parse(new ByteArrayInputStream(xml.getBytes()), extractor);
			// If the element never occurs this is an empty string; any parse or configuration
			// error is swallowed and null is returned.
			result = extractor.mResult.toString();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Collects character data from the start of the named element until the next end tag of any
	 * element; the builder is needed because SAX may split text into several characters calls.
	 */
	static class JSONExtractor extends DefaultHandler
	{
		StringBuilder mResult = new StringBuilder();
		final String mElementName;

		boolean mInside;

		JSONExtractor(String elementName)
		{
			mElementName = elementName;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			if (localName.equals(mElementName))
			{
				mInside = true;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (mInside)
			{
				mResult.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			mInside = false;
		}
	}

}
