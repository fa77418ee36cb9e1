// Stand-in for the host's bundled HTTP client callback (okhttp3.Callback under the host's names).
package g;

import java.io.IOException;

public interface f_2 {
    void onFailure(e_2 call, IOException e);

    void onResponse(e_2 call, c0 response) throws IOException;
}
