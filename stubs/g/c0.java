// Stand-in for the host's bundled HTTP client response (an okhttp3.Response under the host's name):
// a() is its body.
package g;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class c0 {
    private final Response response;

    public c0(Response response) {
        this.response = response;
    }

    public ResponseBody a() {
        return response.body();
    }
}
