package com.example.hamster;

import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Stores one hamster (look / wins / name / next trip tick) plus its cage trip: the chain of
 *  cages it is walking across, if away. */
public class HamsterCageBlockEntity extends CompatBlockEntity {

    private boolean occupied;
    private int look;
    private int wins;
    private String name = "";

    /** The active trip as the ordered list of cage positions, or empty when at home. */
    private final List<BlockPos> trip = new ArrayList<>();
    /** End marker of the trip, as handed to {@link #startTrip}. */
    private int tripEnd;
    /** World time the trip began. */
    private long tripStart;
    /** Tick of the next scheduled trip, or -1 when none is scheduled. */
    private long nextTrip = -1;

    /** Cached trip path from the trip hooks; rebuilt lazily after the trip changes. */
    private List<float[]> line;
    private float lineLength;

    public HamsterCageBlockEntity(BlockPos pos, BlockState state) {
        super(ModHamsters.CAGE_ENTITY, pos, state);
    }

    public boolean occupied() {
        return occupied;
    }

    public HamsterLook look() {
        return HamsterLook.unpack(look);
    }

    public int wins() {
        return wins;
    }

    public String name() {
        return name;
    }

    /** Whether the hamster in this cage is out on a trip across at least two cages. */
    public boolean away() {
        // A trip needs a start and a destination, so a list of zero or one cage counts as at home
        // even when it is not empty.
        return occupied && trip.size() >= 2;
    }

    public List<BlockPos> trip() {
        // Returns an immutable copy, so callers cannot change the trip without going through
        // startTrip or clearTrip.
        return List.copyOf(trip);
    }

    public int tripEnd() {
        return tripEnd;
    }

    public long tripStart() {
        return tripStart;
    }

    public long nextTrip() {
        return nextTrip;
    }

    public void setNextTrip(long tick) {
        this.nextTrip = tick;
    }

    public Direction facing() {
        BlockState blockState = getBlockState();
        // Falls back to NORTH when the state lacks FACING, so a swapped or foreign block state
        // still yields a direction.
        return blockState.hasProperty(HamsterCageBlock.FACING)
                ? blockState.getValue(HamsterCageBlock.FACING)
                : Direction.NORTH;
    }

    /** Path of the current trip as built by the trip hooks; empty when at home or without hooks. */
    public List<float[]> line() {
        // line is null only after the trip changed or on load; both hook outputs are cached
        // together until the next reset.
        if (line == null) {
            HamsterHooks.CageTrips h = HamsterHooks.cageTrips;
            line = away() && h != null ? h.line(this) : List.of();
            // length is taken even for an empty line when hooks exist; without hooks it stays 0.
            lineLength = h != null ? h.length(line) : 0f;
        }
        return line;
    }

    public float lineLength() {
        // Builds the cache first so lineLength is never read stale after a trip change.
        line();
        return lineLength;
    }

    /** World-space box covering this cage and every cage on its trip. */
    public AABB renderBox() {
        // The box starts from this cage, so an empty trip still covers the cage itself; the extra
        // half block on each side pads the edges.
        AABB box = new AABB(worldPosition);
        for (BlockPos p : trip) {
            box = box.minmax(new AABB(p));
        }
        return box.inflate(0.5);
    }

    private ItemStack toStack() {
        // An empty name is stored as "" but goes to the item as no custom name at all.
        return HamsterItem.stack(HamsterLook.unpack(look),
                name.isEmpty() ? null : Component.literal(name), wins);
    }

    /** Server: send the hamster inside this cage out across the given cage chain. */
    public void startTrip(List<BlockPos> cages, int endTick, long gameTime) {
        trip.clear();
        trip.addAll(cages);
        tripEnd = endTick;
        tripStart = gameTime;
        // Dropping the cached path forces line() to rebuild it for the new chain.
        line = null;
    }

    /** Server: end any trip, leaving the hamster at home. */
    public void clearTrip() {
        trip.clear();
        tripEnd = 0;
        // tripStart is left as is; it only has meaning while a trip is active.
        line = null;
    }

    /** Server: empty the cage entirely, cancelling any trip. */
    public void moveOut() {
        occupied = false;
        name = "";
        // look and wins stay behind but are ignored while the cage is unoccupied, and moveIn
        // overwrites them.
        clearTrip();
    }

    /** Marks the cage changed and pushes a fresh snapshot to clients. */
    public void sync() {
        setChanged();
        if (level != null) {
            // Old and new state are the same; the call only triggers the block entity data packet
            // to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Server logic for right-clicking the cage: put a held hamster in, or take the hamster out with an empty hand. */
    public void use(ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (!occupied) {
            if (held.getItem() instanceof HamsterItem) {
                // Reading the look rolls and saves one on a mystery item, so the cage always
                // stores a concrete look.
                look = HamsterItem.look(held, server.getRandom()).pack();
                wins = held.getOrDefault(ModHamsters.WINS, 0);
                Component custom = held.get(DataComponents.CUSTOM_NAME);
                name = custom == null ? "" : custom.getString();
                occupied = true;
                // Any schedule left from an earlier occupant is dropped; the trip hooks decide the
                // next trip.
                nextTrip = -1;
                // The stack is shrunk only after every component has been copied out of it.
                held.shrink(1);
                server.playSound(null, worldPosition, SoundEvents.RABBIT_AMBIENT, SoundSource.BLOCKS, 0.8f, 1.8f);
                server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.4f, 1.6f);
            } else {
                player.displayClientMessage(Component.translatable("minigamesarcade.hamster_cage.empty")
                        .withStyle(ChatFormatting.GRAY), true);
                // Refusals return early so nothing changed is synced.
                return;
            }
        } else {
            if (held.isEmpty()) {
                // The item goes to the hand before moveOut, because moveOut clears the name that
                // toStack reads.
                player.setItemInHand(InteractionHand.MAIN_HAND, toStack());
                moveOut();
                server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.4f, 1.6f);
            } else {
                player.displayClientMessage(Component.translatable("minigamesarcade.hamster_cage.full")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
        }
        sync();
    }

    /** Puts a hamster into this cage, clearing any trip and schedule. */
    public void moveIn(int look, int wins, String name) {
        occupied = true;
        this.look = look;
        this.wins = wins;
        this.name = name;
        clearTrip();
        nextTrip = -1;
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.RABBIT_AMBIENT, SoundSource.BLOCKS, 0.7f, 1.9f);
        }
        sync();
    }

    /** Server tick: hands occupied cages to the trip hooks; without hooks, any trip is dropped. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, HamsterCageBlockEntity cage) {
        // Empty cages do no work, so a leftover trip on an empty cage is never ticked.
        if (!(level instanceof ServerLevel server) || !cage.occupied) {
            return;
        }
        HamsterHooks.CageTrips h = HamsterHooks.cageTrips;
        if (h != null) {
            h.tick(cage, server, server.getGameTime());
        } else if (cage.away()) {
            cage.clearTrip();
            cage.sync();
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops the hamster as an item only on the server, then marks the cage empty so a second
        // removal call does not drop it again.
        if (occupied && level != null && !level.isClientSide()) {
            Block.popResource(level, pos, toStack());
            occupied = false;
            clearTrip();
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        occupied = input.getBooleanOr("occupied", false);
        look = input.getIntOr("look", 0);
        wins = input.getIntOr("wins", 0);
        name = input.getStringOr("name", "");
        trip.clear();
        int[] flat = input.getIntArray("trip").orElse(new int[0]);
        // Reads whole x,y,z triples only; a trailing one or two values are ignored.
        for (int i = 0; i + 2 < flat.length; i += 3) {
            trip.add(new BlockPos(flat[i], flat[i + 1], flat[i + 2]));
        }
        // falls back to the older boolean "trip_to_cage" when "trip_end" is absent
        tripEnd = input.getIntOr("trip_end", input.getBooleanOr("trip_to_cage", false) ? 1 : 0);
        tripStart = input.getLongOr("trip_start", 0);
        // Forces the path to rebuild from the loaded trip.
        line = null;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("occupied", occupied);
        output.putInt("look", look);
        output.putInt("wins", wins);
        output.putString("name", name);
        // The trip is saved flat as x,y,z per cage, e.g. two cages give six ints.
        int[] flat = new int[trip.size() * 3];
        for (int i = 0; i < trip.size(); i++) {
            BlockPos p = trip.get(i);
            flat[i * 3] = p.getX();
            flat[i * 3 + 1] = p.getY();
            flat[i * 3 + 2] = p.getZ();
        }
        output.putIntArray("trip", flat);
        output.putInt("trip_end", tripEnd);
        output.putLong("trip_start", tripStart);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same fields as a save, so trip and look reach the renderer.
        return saveCustomOnly(registries);
    }
}
