package app.core;

import org.galletor.ace.LogoSearchActivity;

/**
 * Logs a successful logo upload, naming the file given at construction.
 */
public class LogoUploadSuccessListener implements c.a.c.q.b_2
{
    public final String fileName;
    
    public LogoUploadSuccessListener ( LogoSearchActivity activity, String fileName )
    {
        this.fileName = fileName;
    }
    
    @Override
    public void a ( Object response )
    {
        AppUtils.logMessage ( false, c.a.b.a.a_2.u ( "Logo upload success: " ).append ( fileName ).toString ( ) );
    }
}
