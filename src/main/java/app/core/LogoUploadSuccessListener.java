/*
 * Volley success callback for a logo upload that writes one non-error log entry naming the file;
 * the response body is ignored and no state changes.
 */
package app.core;

import org.galletor.ace.LogoSearchActivity;
import com.android.volley.Response;
import app.util.ErrorLogger;

public class LogoUploadSuccessListener implements Response.Listener
{
    public final String fileName;
    
    public LogoUploadSuccessListener ( LogoSearchActivity activity, String fileName )
    {
        this.fileName = fileName;
    }
    
    @Override
    public void onResponse ( Object response )
    {
        AppUtils.logMessage ( false, ErrorLogger.newMessage ( "Logo upload success: " ).append ( fileName ).toString ( ) );
    }
}
