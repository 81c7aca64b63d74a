// Stand-in for ZBar's Android binding (JNI, not served for this machine): one decoded symbol.
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
