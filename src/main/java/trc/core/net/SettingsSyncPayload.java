package trc.core.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import trc.core.TRCCore;

/**
 * The server's current settings, sent to a player.
 *
 * <p>When {@code allowed} is false the client keeps no sections. {@code mayManage} tells whether the player
 * may change the settings.
 */
public record SettingsSyncPayload(boolean allowed, boolean mayManage, String json) implements CustomPacketPayload
{
    /** 1 MiB. */
    public static final int MAX_JSON_LENGTH = 1_048_576;

    public static final CustomPacketPayload.Type<SettingsSyncPayload> TYPE =
          new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(TRCCore.MOD_ID, "settings_sync"));

    /**
     * Fallback from the tolerant codec; allowed is false, so the client drops all sections.
     */
    public static final SettingsSyncPayload INVALID = new SettingsSyncPayload(false, false, "");

    /**
     * The JSON string is capped at MAX_JSON_LENGTH characters, 1,048,576; field order here is the
     * wire order.
     */
    public static final StreamCodec<ByteBuf, SettingsSyncPayload> CODEC = TolerantCodec.of(
          "settings_sync",
          StreamCodec.composite(
                ByteBufCodecs.BOOL,
                SettingsSyncPayload::allowed,
                ByteBufCodecs.BOOL,
                SettingsSyncPayload::mayManage,
                ByteBufCodecs.stringUtf8(MAX_JSON_LENGTH),
                SettingsSyncPayload::json,
                SettingsSyncPayload::new
          ),
          INVALID
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
