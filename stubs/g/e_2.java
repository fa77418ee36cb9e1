// Stand-in for the host's bundled HTTP client call (an okhttp3.Call under the host's name).
package g;

import okhttp3.Call;

public class e_2 {
    private final Call call;

    public e_2(Call call) {
        this.call = call;
    }
}
