/*
 * OkHttp interceptor for the player. A request whose URL starts with the given prefix is rebuilt
 * as a POST whose body is the activity's transport data. Every other request, and every request
 * while that data is null, passes through unchanged.
 */
package app.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.galletor.ace.PlayerActivity;

public final class PlayerRequestInterceptor implements Interceptor
{
    public final PlayerActivity activity;
    public final String urlPrefix;
    
    public PlayerRequestInterceptor ( PlayerActivity activity, String urlPrefix )
    {
        this.activity = activity;
        this.urlPrefix = urlPrefix;
    }
    
    @Override
    public final Response intercept ( Interceptor.Chain chain ) throws IOException
    {
        PlayerActivity activity = this.activity;
        String urlPrefix = this.urlPrefix;
        
        Request request;
        // Requests to the prefix are turned into a POST carrying the transport data
        if ( activity.transportData != null &&
             chain.request ( ).url ( ).toString ( ).startsWith ( urlPrefix ) )
        {
            // The transport data is read at the moment each request passes through, so a change to
            // it affects the next matching request.
            RequestBody body = RequestBody.create ( MediaType.get ( "application/octet-stream" ), activity.transportData );
            Request.Builder requestBuilder = chain.request ( ).newBuilder ( );
            requestBuilder.addHeader ( "Content-Type", "application/octet-stream" );
            // addHeader appends rather than replaces, so headers of the same name already on the
            // request remain.
            requestBuilder.addHeader ( "Content-Length", "" + body.contentLength ( ) );
            requestBuilder.post ( body );
            request = requestBuilder.build ( );
        }
        else
        {
            request = chain.request ( );
        }
        
        return chain.proceed ( request );
    }
}
