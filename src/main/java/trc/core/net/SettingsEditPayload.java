/*
 * Wire form of one setting edit: mod id, setting id, the value as a string, and a preview flag.
 * CODEC writes the three strings in that order, each capped at 256 characters, followed by the
 * flag. It is wrapped by TolerantCodec under the name "settings_edit", with INVALID passed as its
 * fallback.
 */
package trc.core.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import trc.core.TRCCore;

/**
 * A client's request to change one setting.
 *
 * <p>The value travels as a string.
 */
public record SettingsEditPayload(String modId, String settingId, String value, boolean preview) implements CustomPacketPayload
{
    /** Longest accepted length of each string field. */
    private static final int MAX_FIELD_LENGTH = 256;

    /**
     * The channel is namespaced by the mod id, with the path settings_edit.
     */
    public static final Type<SettingsEditPayload> TYPE =
          new Type<>(Identifier.fromNamespaceAndPath(TRCCore.MOD_ID, "settings_edit"));

    /**
     * All three strings are empty and preview is false.
     */
    public static final SettingsEditPayload INVALID = new SettingsEditPayload("", "", "", false);

    /**
     * Both sides must use this field order, since the fields are read back in sequence.
     */
    public static final StreamCodec<ByteBuf, SettingsEditPayload> CODEC = TolerantCodec.of("settings_edit", StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_FIELD_LENGTH),
            SettingsEditPayload::modId,
            ByteBufCodecs.stringUtf8(MAX_FIELD_LENGTH),
            SettingsEditPayload::settingId,
            ByteBufCodecs.stringUtf8(MAX_FIELD_LENGTH),
            SettingsEditPayload::value,
            ByteBufCodecs.BOOL,
            SettingsEditPayload::preview,
            SettingsEditPayload::new
    ), INVALID);

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
