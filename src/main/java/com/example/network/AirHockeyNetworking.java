/*
 * Defines and registers two server-to-client payloads for an air hockey table, both identified by
 * a block position: a snapshot of table state and a seat assignment. register must run before
 * either payload is sent, so that the platform registry holds the codec for each type.
 */
package com.example.network;

import com.example.platform.PayloadTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class AirHockeyNetworking {
  public record StatePayload(BlockPos pos, boolean showPuck, float[] puck, float[] mallets)
      implements CustomPacketPayload {
    public static final Type<StatePayload> TYPE = new Type<>(id("air_hockey_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC =
        StreamCodec.of(
            (buf, p) -> {
              buf.writeBlockPos(p.pos);
              buf.writeBoolean(p.showPuck);
              // Exactly four floats are written from each array, so puck and mallets must each
              // hold at least four elements; any extra elements are silently dropped.
              for (int i = 0; i < 4; i++) buf.writeFloat(p.puck[i]);
              for (int i = 0; i < 4; i++) buf.writeFloat(p.mallets[i]);
            },
            buf -> {
              BlockPos pos = buf.readBlockPos();
              boolean show = buf.readBoolean();
              // Decoding allocates fresh four-element arrays and reads in the writer's order:
              // position, flag, four puck floats, then four mallet floats.
              float[] puck = new float[4];
              float[] mallets = new float[4];
              for (int i = 0; i < 4; i++) puck[i] = buf.readFloat();
              for (int i = 0; i < 4; i++) mallets[i] = buf.readFloat();
              return new StatePayload(pos, show, puck, mallets);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  public record SeatPayload(BlockPos pos, int side) implements CustomPacketPayload {
    public static final Type<SeatPayload> TYPE = new Type<>(id("air_hockey_seat"));
    /**
     * Encoded as the block position followed by side as a plain int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeatPayload> CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, SeatPayload::pos,
            ByteBufCodecs.INT, SeatPayload::side,
            SeatPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  /**
   * Both payload types share this namespace, so their ids differ only by path.
   */
  private static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
  }

  public static void register() {
    PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
    PayloadTypeRegistry.playS2C().register(SeatPayload.TYPE, SeatPayload.CODEC);
  }

  private AirHockeyNetworking() {}
}
