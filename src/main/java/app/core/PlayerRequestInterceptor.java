package app.core;

import java.io.IOException;

import org.galletor.ace.PlayerActivity;

/**
 * While transportData is set, requests whose URL starts with urlPrefix are sent as octet-stream
 * POSTs carrying that data.
 */
public final class PlayerRequestInterceptor implements f.s
{
    public final PlayerActivity activity;
    public final String urlPrefix;
    
    public PlayerRequestInterceptor ( PlayerActivity activity, String urlPrefix )
    {
        this.activity = activity;
        this.urlPrefix = urlPrefix;
    }
    
    @Override
    public final f.a0 a ( f.s.a_2 chain ) throws IOException
    {
        PlayerActivity activity = this.activity;
        String urlPrefix = this.urlPrefix;
        
        f.x request;
        // Requests to the prefix are turned into a POST carrying the transport data
        if ( activity.transportData != null &&
             ((f.f0.g.f_2) chain).f.a.i.startsWith ( urlPrefix ) )
        {
            // Content-Type and Content-Length are set explicitly from this same body.
            f.z body = f.z.a ( f.t.b ( "application/octet-stream" ), activity.transportData );
            f.x.a_2 requestBuilder = new f.x.a_2 ( ((f.f0.g.f_2) chain).f );
            requestBuilder.c_4.a ( "Content-Type", "application/octet-stream" );
            requestBuilder.c_4.a ( "Content-Length", "" + (long) ((f.y) body).b );
            requestBuilder.c ( "POST", body );
            request = requestBuilder.a ( );
        }
        else
        {
            // Without transport data, or for other URLs, the request passes on unchanged.
            request = ((f.f0.g.f_2) chain).f;
        }
        
        return (( f.f0.g.f_2 ) chain ).a ( request );
    }
}
