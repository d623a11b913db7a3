/*
 * Writes a byte array to a file at the root of external storage and reports success as a boolean
 * instead of throwing.
 */
package cn.alrino.ggs.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDcardTools {

    public static boolean SaveToSDcard(String fileName, byte[]data)
    {
        FileOutputStream fos = null;
        boolean flag = false;
        // Any state other than MEDIA_MOUNTED, such as read-only, skips the write and returns
        // false.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            //获取SD卡根目录
            File sdDir = Environment.getExternalStorageDirectory();
            try {
                // fileName is resolved under the storage root, and an existing file is truncated.
                // A null data array fails on data.length, is caught, and gives false.
                fos = new FileOutputStream(new File(sdDir, fileName));
                fos.write(data, 0, data.length);
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(fos != null)
                {
                    try {
                        // A close failure is only printed, so the method still returns true after
                        // a full write.
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return flag;
    }
}
