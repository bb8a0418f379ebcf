// Stand-in for the host platform (kd.bos): short unique ids.
package kd.bos.dataentity.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public final class Uuid16 {
    private final String text;

    private Uuid16(String text) {
        this.text = text;
    }

    public static Uuid16 create() {
        UUID u = UUID.randomUUID();
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        // 16 bytes in URL-safe base64 without padding: 22 characters, cut to 16
        String s = Base64.getUrlEncoder().withoutPadding().encodeToString(b.array());
        return new Uuid16(s.substring(0, 16));
    }

    @Override
    public String toString() {
        return text;
    }
}
