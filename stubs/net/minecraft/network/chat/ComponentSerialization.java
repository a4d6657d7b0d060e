// Stand-in for Minecraft's ComponentSerialization (host, not rebuilt): a stream codec for components (text, key, args, style, siblings).
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * Uses its own byte layout (key or text, args, colour, flag bytes, siblings), unlike
     * Minecraft, which encodes components as NBT through the component codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(ByteBuf buf, Component c) {
        MutableComponent m = (MutableComponent) c;
        buf.writeBoolean(m.key != null);
        FriendlyByteBuf.writeUtf(buf, m.key != null ? m.key : m.text, 262144);
        FriendlyByteBuf.writeVarInt(buf, m.args.length);
        for (Object a : m.args) {
            buf.writeBoolean(a instanceof Component);
            if (a instanceof Component ac) write(buf, ac);
            else FriendlyByteBuf.writeUtf(buf, String.valueOf(a), 262144);
        }
        Style s = m.getStyle();
        buf.writeInt(s.color == null ? -1 : s.color.getValue());
        buf.writeByte(flag(s.bold) | flag(s.italic) << 2 | flag(s.underlined) << 4 | flag(s.strikethrough) << 6);
        buf.writeByte(flag(s.obfuscated));
        FriendlyByteBuf.writeVarInt(buf, m.getSiblings().size());
        for (Component sib : m.getSiblings()) write(buf, sib);
    }

    private static MutableComponent read(ByteBuf buf) {
        boolean translatable = buf.readBoolean();
        String s = FriendlyByteBuf.readUtf(buf, 262144);
        Object[] args = new Object[FriendlyByteBuf.readVarInt(buf)];
        for (int i = 0; i < args.length; i++) {
            args[i] = buf.readBoolean() ? read(buf) : FriendlyByteBuf.readUtf(buf, 262144);
        }
        MutableComponent m = translatable ? Component.translatable(s, args) : Component.literal(s);
        int color = buf.readInt();
        int flags = buf.readUnsignedByte();
        int flags2 = buf.readUnsignedByte();
        m.setStyle(new Style(color < 0 ? null : TextColor.fromRgb(color), unflag(flags), unflag(flags >> 2),
                unflag(flags >> 4), unflag(flags >> 6), unflag(flags2)));
        int n = FriendlyByteBuf.readVarInt(buf);
        for (int i = 0; i < n; i++) m.append(read(buf));
        return m;
    }

    private static int flag(Boolean b) {
        return b == null ? 0 : b ? 1 : 2;
    }

    private static Boolean unflag(int bits) {
        int v = bits & 3;
        return v == 0 ? null : v == 1;
    }
}
