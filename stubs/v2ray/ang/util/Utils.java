// Stand-in for the ray engine (not rebuilt here): Base64 decoding and the start and stop of RayService.
package v2ray.ang.util;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import v2ray.ang.service.RayService;

public final class Utils {
    public static final Utils INSTANCE = new Utils();

    private Utils() {
    }

    // Url-safe or basic alphabet, padding optional; "" when the text is no Base64.
    public String decode(String text) {
        try {
            String s = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replaceAll("=+$", "");
            StringBuilder padded = new StringBuilder(s);
            while (padded.length() % 4 != 0) {
                padded.append('=');
            }
            return new String(Base64.getDecoder().decode(padded.toString()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public void startVServiceFromToggle(Context context) {
        context.startService(new Intent(context, RayService.class));
    }

    public void stopVService(Context context) {
        RayService.stopRay();
    }
}
