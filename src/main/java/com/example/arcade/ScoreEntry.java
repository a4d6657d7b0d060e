/*
 * Holds one leaderboard line, with a Codec for saved data and a StreamCodec for network packets;
 * both rebuild the record through its constructor.
 */
package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One leaderboard line: a player name and a score. */
public record ScoreEntry(String name, int score) {
    /**
     * Both fields are required, so saved data missing either one fails to decode.
     */
    public static final Codec<ScoreEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(ScoreEntry::name),
            Codec.INT.fieldOf("score").forGetter(ScoreEntry::score)
    ).apply(i, ScoreEntry::new));

    /**
     * Writes the name as UTF-8 of at most 64 characters, then the score as a var-int, in that
     * order.
     */
    public static final StreamCodec<ByteBuf, ScoreEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ScoreEntry::name,
            ByteBufCodecs.VAR_INT, ScoreEntry::score,
            ScoreEntry::new);
}
