package app.core;

import org.galletor.ace.LogoSearchActivity;

/**
 * Logs a failed logo upload as an error, with the file name and the error's text.
 */
public class LogoUploadErrorListener implements c.a.c.q.a_2
{
    public final String fileName;
    
    public LogoUploadErrorListener ( LogoSearchActivity activity, String fileName )
    {
        this.fileName = fileName;
    }
    
    @Override
    public void a ( c.a.c.u error )
    {
        AppUtils.logMessage ( true, c.a.b.a.a_2.u ( "Error uploading logo (" )
                .append ( fileName ).append ( "): " ).append ( error.toString ( ) ).toString ( ) );
    }
}
