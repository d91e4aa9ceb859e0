package unnamed;

import java.util.HashMap;
import java.util.Map;

public class BytesRequest extends nt<byte[]> {

    private final nv.b<byte[]> listener;
    private Map<String, String> requestHeaders;
    public Map<String,String> responseHeaders;

    public BytesRequest(int method, String url,
                        nv.b<byte[]> listener, nv.a errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        // The false flag is set in the constructor, before any request is sent.
        a(false);
        this.listener = listener;
        this.requestHeaders = headers;
    }

    @Override
    protected Map<String, String> m() {
        return requestHeaders;
    }

    @Override
    protected void a(byte[] response) {
        this.listener.a(response);
    }

    @Override
    protected nv<byte[]> a(nq response) {
        // The headers from the response are kept on this object and overwrite any earlier value.
        this.responseHeaders = response.c;
        return nv.a(response.b, oi.a(response));
    }

}
