/*
 * A field-less payload that asks the server to resend its settings. Its codec writes no bytes, and
 * decoding always yields the shared INSTANCE. TolerantCodec gets INSTANCE as its fallback as well.
 */
package trc.core.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import trc.core.TRCCore;

/**
 * A request that the server resend its settings.
 */
public record SettingsRefreshPayload() implements CustomPacketPayload
{
    public static final SettingsRefreshPayload INSTANCE = new SettingsRefreshPayload();

    public static final Type<SettingsRefreshPayload> TYPE =
          new Type<>(Identifier.fromNamespaceAndPath(TRCCore.MOD_ID, "settings_refresh"));

    /**
     * StreamCodec.unit carries nothing on the wire, so every decode returns INSTANCE.
     */
    public static final StreamCodec<ByteBuf, SettingsRefreshPayload> CODEC = TolerantCodec.of(
          "settings_refresh",
          StreamCodec.unit(INSTANCE),
          INSTANCE
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
