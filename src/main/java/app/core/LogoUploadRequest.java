/*
 * Upload request for one logo image. It sends the playlist name from AppState as the "token" form
 * field, and sends the bitmap, encoded as PNG, as a file part named "file" under the given file
 * name. The method, URL and listeners are handed to BaseRequest unchanged.
 */
package app.core;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;

import org.galletor.ace.LogoSearchActivity;

public class LogoUploadRequest extends BaseRequest
{
    public final LogoSearchActivity activity;
    public final String fileName;
    public final Bitmap bitmap;
    
    public LogoUploadRequest(LogoSearchActivity activity, int method, String url,
                             Response.Listener responseListener, Response.ErrorListener errorListener,
                             String fileName, Bitmap bitmap)
    {
        super(method, url, responseListener, errorListener);
        this.activity = activity;
        this.fileName = fileName;
        this.bitmap = bitmap;
    }
    
    @Override
    public Map<String, String> getParams()
    {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("token", AppState.playlistName);
        return hashMap;
    }
    
    @Override
    public Map<String, FilePart> getFileParts()
    {
        HashMap<String, FilePart> fileMap = new HashMap<>();
        String name = fileName;
        Bitmap bitmap = this.bitmap;
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The bitmap is re-encoded on every call; PNG is lossless, so the quality value 100 has no
        // effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        fileMap.put("file", new FilePart(name, byteArray));
        
        return fileMap;
    }
}
