// Stand-in for Minecraft's ByteBufCodecs (not the real game): a boolean byte and length-prefixed UTF-8 strings.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    /** A VarInt byte count, then the bytes; more than {@code max} characters fails both ways. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                int length = readVarInt(buffer);
                if (length < 0 || length > max * 3) {
                    // Failures throw IllegalArgumentException or IndexOutOfBoundsException here.
                    // The game's codec throws Netty's DecoderException and EncoderException.
                    throw new IllegalArgumentException("String of " + length + " bytes is longer than allowed (" + max * 3 + ")");
                }
                if (length > buffer.readableBytes()) {
                    throw new IndexOutOfBoundsException("String of " + length + " bytes, only " + buffer.readableBytes() + " left");
                }
                String text = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
                if (text.length() > max) {
                    throw new IllegalArgumentException("String of " + text.length() + " characters is longer than allowed (" + max + ")");
                }
                return text;
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                if (value.length() > max) {
                    throw new IllegalArgumentException("String of " + value.length() + " characters is longer than allowed (" + max + ")");
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buffer, bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    private ByteBufCodecs() {
    }
}
