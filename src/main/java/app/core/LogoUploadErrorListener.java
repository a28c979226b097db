/*
 * Volley error callback for a logo upload that writes one error-level log entry naming the
 * uploaded file and the error's text; it changes no state.
 */
package app.core;

import org.galletor.ace.LogoSearchActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.util.ErrorLogger;

public class LogoUploadErrorListener implements Response.ErrorListener
{
    public final String fileName;
    
    public LogoUploadErrorListener ( LogoSearchActivity activity, String fileName )
    {
        this.fileName = fileName;
    }
    
    @Override
    public void onErrorResponse ( VolleyError error )
    {
        AppUtils.logMessage ( true, ErrorLogger.newMessage ( "Error uploading logo (" )
                .append ( fileName ).append ( "): " ).append ( error.toString ( ) ).toString ( ) );
    }
}
