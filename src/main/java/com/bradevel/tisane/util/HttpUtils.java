/*
 * Sends the app's HTTP requests through one shared OkHttpClient and returns response bodies as
 * text or as Gson JsonObjects. The post and get methods first check connectivity. They then run
 * the call on a new thread and pass the body, any IOException and a user message to
 * HandlerExecutor.call, which invokes the callback. getSync and uploadSync block the caller and
 * return the body directly. Every URL goes through fix, which adds hardware info, the app version
 * and, when SessionModel holds an employee, that employee's name and id.
 */
package com.bradevel.tisane.util;

import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bradevel.tisane.view.ImageUploader;
import com.bradevel.tisane.view.TcmApplication;
import com.bradevel.tisane.vo.HttpErrorLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class HttpUtils {
    private static final int timeout=10000;
    private static final OkHttpClient client;
    public static final Charset charset=Charset.forName("utf-8");

    static {
        // Runs once when the class loads; any failure is rethrown unchecked, so class
        // initialization fails and HttpUtils stays unusable for the rest of the process.
        try {
            client = UnsafeOkHttpClient.getUnsafeOkHttpClient();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the query fragment EI=<URL-encoded name>&U=<id>, or returns null when no employee is
     * in session or encoding fails; a name of Li Ming with id 7 gives EI=Li+Ming&U=7, because
     * URLEncoder turns spaces into plus signs.
     */
    private static String employee()
    {
        if(SessionModel.getInstant().employee==null)
            return null;
        try {
            return "EI=" + URLEncoder.encode( SessionModel.getInstant().employee.getEmployeeName(), charset.name() ) +
                    "&U=" + SessionModel.getInstant().employee.getEmployeeId();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adapts a JsonHttpCallback to the string-based post: a non-null body is parsed with Gson,
     * null stays null, and a body that is not a JSON object makes fromJson throw.
     */
    public static void post(final String url,String postdata,JsonHttpCallback callback){
        post(url, postdata, new HttpCallback() {
            @Override
            public void success(String result) {
                callback.response(result==null?null:new Gson().fromJson(result, JsonObject.class) );
            }
            @Override
            public void returned() {
            }
        });
    }
    public static void post(final String url,String postdata){
        // The cast is required because a bare null would match both the HttpCallback and
        // JsonHttpCallback overloads and not compile.
        post(url, postdata, (HttpCallback)null);
    }
    public static void get(final String url,JsonHttpCallback callback){
        get(url, new HttpCallback() {
            @Override
            public void success(String result) {
                callback.response(result==null?null:new Gson().fromJson(result, JsonObject.class) );
            }

            @Override
            public void returned() {

            }
        });
    }

    /**
     * Posts JSON asynchronously; the callback may be null. When offline it toasts, calls end(null,
     * null, message) at once on the caller's thread and sends nothing.
     */
    public static void post(String url,String postdata,final HttpCallback callback){
        if(!NetUtil.isNetworkAvailable()){
            TcmApplication.toast("网络连接不可用，请确认WiFi或者SIM卡正常",Toast.LENGTH_SHORT);
            if(callback!=null)
                callback.end(null,null,"网络连接不可用，请确认WiFi或者SIM卡正常");
            return ;
        }
        postdata= HardwareInfoUtil.addHardwareInfo(postdata);
        // The reassigned parameter is not effectively final, so the anonymous thread captures this
        // copy instead.
        final String                                   finalPostdata1 = postdata;
        new Thread(){
            public void run(){
                // A null or blank body is sent as {} so the server always receives JSON text.
                String                                   finalPostdata = StringUtils.isBlank(finalPostdata1) ? "{}" : finalPostdata1;
                RequestBody body = RequestBody.create(JSON,finalPostdata );
                Request request = new Request.Builder()
                        .url(fix(url))
                        .post(body)
                        .build();
                Log.d("tg http post",request.url().toString() );
                Log.d("tg http post",finalPostdata);
                // One-element arrays let the lambda below read values assigned in the try block,
                // since captured locals must be effectively final.
                final Throwable[] t = {null};
                final String[] result = {null};
                try (Response response = client.newCall(request).execute()) {
                    // The body is read whatever the status code, so an HTTP error page reaches the
                    // callback as a normal result; only an IOException counts as a failure.
                    result[0] = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    t[0] =e;
                }
                // Logs the exception if there was one, then calls end with the body, the exception
                // and a retry message that is non-null only on failure.
                HandlerExecutor.call(()-> {
                    if (t[0] != null)
                        HttpErrorLog.log_error(url, "网络连接异常：" + t[0].getMessage());
                    if (callback != null)
                        callback.end(result[0], t[0], t[0] != null ? "网络连接异常，请重试" : null);
                });
            }
        }.start();

    }
    /**
     * Asynchronous GET with the same offline check, worker thread and callback rules as post, but
     * without a body.
     */
    public static void get(String url, final HttpCallback callback){
        if(!NetUtil.isNetworkAvailable()){
            TcmApplication.toast("网络连接不可用，请确认WiFi或者SIM卡正常",Toast.LENGTH_SHORT);
            if(callback!=null) callback.end(null,null,"网络连接不可用，请确认WiFi或者SIM卡正常");
            return ;
        }
        new Thread(){
            public void run() {
                Request request = new Request.Builder()
                        .url(fix(url))
                        .get()
                        .build();
                Log.d("tg http get",request.url().toString() );
                final Throwable[] t = {null};
                final String[] result = {null};
                try (Response response = client.newCall(request).execute()) {
                    result[0] = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    t[0] =e;
                }
                HandlerExecutor.call(()-> {
                    if (t[0] != null)
                        HttpErrorLog.log_error(url, "网络连接异常：" + t[0].getMessage());
                    if (callback != null)
                        callback.end(result[0], t[0], t[0] != null ? "网络连接异常，请重试" : null);
                });
            }
        }.start();
    }

    /**
     * Blocking GET with no callback: returns the body, or null when offline or on IOException.
     * Android rejects network calls on the main thread, so call it from a worker thread.
     */
    public static String getSync(String url){
        if(!NetUtil.isNetworkAvailable()){
            TcmApplication.toast("网络连接不可用，请确认WiFi或者SIM卡正常",Toast.LENGTH_SHORT);
            return null ;
        }
            Request request = new Request.Builder()
                    .url(fix(url))
                    .get()
                    .build();
            Log.d("tg http get",request.url().toString() );
            final Throwable[] t = {null};
            final String[] result = {null};
            try (Response response = client.newCall(request).execute()) {
                result[0] = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                t[0] =e;
            }
                if (t[0] != null)
                    HttpErrorLog.log_error(url, "网络连接异常：" + t[0].getMessage());
        return result[0];
    }


    public static String uploadSync(String uri, Map<String, Object> params, String pic_field, ImageUploader.ByteImageFile pic) throws IOException {
        List<ImageUploader.ByteImageFile> pics = new ArrayList2<ImageUploader.ByteImageFile>().add2( pic );
        return uploadSync(  uri,  params,  pic_field,  pics);
    }
    /**
     * Blocking multipart upload: each map entry becomes a text part, null values as empty strings,
     * and each picture a JPEG file part, all under the field name pic_field. IOExceptions
     * propagate to the caller.
     */
    public static String uploadSync(String uri, Map<String, Object> params, String pic_field, List<ImageUploader.ByteImageFile> pics) throws IOException {
        MultipartBody.Builder mbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int count=0;
        if(params!=null){
            for ( Map.Entry<String, Object> e : params.entrySet() ) {
                count++;
                mbuilder.addFormDataPart( e.getKey(), e.getValue()==null ?"":e.getValue().toString());
            }
        }
        if(pics!=null&&pics.size()>0)for(ImageUploader.ByteImageFile pic1 : pics )
        {
            count++;
            mbuilder.addFormDataPart(pic_field, pic1.name,
                    RequestBody.create(MEDIA_TYPE_JPG, pic1.data));
        }
        String                                   url = fix(uri);
        Request.Builder builder = new Request.Builder()
                .url( url );
        Log.d("tg post get",url);
        // Without any form part the request is sent as a plain GET
        Request                                   request = (count > 0 ?  builder.post(mbuilder.build()) : builder)
                .build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status is only logged; the body is still returned.
            if (!response.isSuccessful()) {
                HttpErrorLog.log_error(url,"网络连接异常：Unexpected code " + response);
            }
            return response.body().string();
        }
    }

    private static String fix(String url)
    {
        String                                   withHardware = HardwareInfoUtil
                .addHardwareInfoForUrl(url);
        String sep=withHardware.indexOf("?")>-1?"&":"?";
        String                                   u = withHardware + sep + "_v=" + TcmApplication.getVersion();
        String                                   employee = employee();
        return employee!=null ? (u+"&"+employee) : u;
    }

    public static class UnsafeOkHttpClient {
        /**
         * Builds the shared client: it retries on connection failure, has 10-second connect and
         * read timeouts and a 20-second write timeout, and uses OkHttp's default TLS handling.
         */
        public static OkHttpClient getUnsafeOkHttpClient() throws Exception {

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.retryOnConnectionFailure(true)
                    .connectTimeout(10_000, TimeUnit.MILLISECONDS)
                    .readTimeout(  10_000, TimeUnit.MILLISECONDS)
                    .writeTimeout( 20_000, TimeUnit.MILLISECONDS);

            return builder.build();
        }
    }
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
    /**
     * Forwards every check and getAcceptedIssuers to the platform's default X509 trust manager, so
     * it accepts exactly the chains the system trust store accepts.
     */
    public static class TrustAllCertsManager implements X509TrustManager {
        private final X509TrustManager delegate = defaultTrustManager();

        /**
         * A null KeyStore selects the system default store, and the first X509TrustManager is
         * used. Because this runs as a field initializer, a factory error or a missing X509
         * manager makes the constructor throw IllegalStateException.
         */
        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager)
                        return (X509TrustManager) tm;
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * Receives the response parsed as a JsonObject, or null when no body came back, as after a
     * failure or when offline.
     */
    public interface JsonHttpCallback { void response(JsonObject result); }
}
