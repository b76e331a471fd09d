// Stand-in for the generated key material (can't be had): own values, not the app's. The argument is ignored.
package openvpn.security.traffic;

/**
 * Sixteen getters, each returning one constant string, so every caller gets identical values on
 * every call whatever it passes.
 */
public class Secrets {
    public String get6cf9409a3d91e55057d28a9114b6747a(String s) {
        return "q7Wd2LmZ8pRtK";
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String s) {
        return "V3nXb9c";
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String s) {
        return "Hk4sTq1";
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String s) {
        return "mP9yWe2";
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String s) {
        return "Zr5uJc8NdLq2Fx7A";
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String s) {
        return "tG6w";
    }

    public String get92a03cf1fe62000e7ec664610003135c(String s) {
        return "Yb3Kp";
    }

    public String getfe85113606297a309881305f512359e7(String s) {
        return "e8Rn1";
    }

    public String get6bc7738a0c8132416105ddef25ae2a62(String s) {
        return "Lw2Qh7Vc9Mx4Tz6Bn1Sd8Fk3Gp5Jr0Yq";
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String s) {
        return "Na7Ue3Rk9W";
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String s) {
        return "c2Hj6Tv4Xm";
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String s) {
        return "Pd8Ls1Qz5G";
    }

    public String getfb39e04e45558c0481b428be4277f04c(String s) {
        return "f3Vy";
    }

    public String getf592b0b72720d22def62f7f174831e74(String s) {
        return "Kq7Nb";
    }

    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String s) {
        return "w1Ez4";
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String s) {
        return "Tx9Ma2Pc6Lh";
    }
}
