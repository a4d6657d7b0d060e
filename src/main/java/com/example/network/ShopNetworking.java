/*
 * Opens the three arcade shop screens on the client and carries out on the server the trades those
 * screens ask for. The change machine turns emeralds into play tokens, the counter turns tickets
 * into prizes, and the muncher turns loose tickets plus old vouchers into one voucher. Each open
 * method plays a sound and sends an OpenShopPayload, and the client answers with a Change,
 * BuyPrize or Munch payload. That payload's handler rechecks the block, the reach and a per-player
 * cooldown before moving any items, and every request gets exactly one ShopResultPayload back. The
 * cooldown map LAST_ACTION is the only state shared across handlers and players.
 */
package com.example.network;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.CustomPrizes;
import com.example.block.ChangeMachineBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.TicketMuncherBlock;
import com.example.item.TicketVoucherItem;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/** The change-machine / prize-counter / muncher UIs and the server-authoritative buy/exchange flow. */
public final class ShopNetworking {
    /**
     * These values are written as-is into ShopResultPayload.result, so renumbering one changes
     * what the client receives for that outcome.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_FUNDS = 1;
    public static final int RESULT_INVALID = 2;
    /** Sent for buys/converts that arrive faster than the action cooldown allows. */
    public static final int RESULT_SLOW_DOWN = 3;
    /** A prize whose limited stock is used up. */
    public static final int RESULT_SOLD_OUT = 4;

    /**
     * Screen kinds, sent in OpenShopPayload.kind to pick the screen and echoed in
     * ShopResultPayload.kind so a result names which shop it belongs to.
     */
    public static final int KIND_CHANGE = 0;
    public static final int KIND_PRIZE = 1;
    public static final int KIND_MUNCHER = 2;

    /** Upper bound on a muncher voucher's total ticket value. */
    public static final int MAX_VOUCHER = 1_000_000;

    /**
     * Builds every payload id in the shared "minigamesarcade" namespace; the path must be unique
     * for each payload type.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Server-to-client order to open the screen of the given kind for the block at pos, carrying
     * the value ArcadeNetworking.currentPot returned when the screen was opened.
     */
    public record OpenShopPayload(BlockPos pos, int kind, int pot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenShopPayload> TYPE = new CustomPacketPayload.Type<>(id("open_shop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenShopPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenShopPayload::pos,
                ByteBufCodecs.VAR_INT, OpenShopPayload::kind,
                ByteBufCodecs.VAR_INT, OpenShopPayload::pot,
                OpenShopPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client's emerald count is only a request; handleChange rejects values outside 1..16 and
     * then clamps the count to what the player holds.
     */
    public record ChangePayload(BlockPos pos, int emeralds) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ChangePayload> TYPE = new CustomPacketPayload.Type<>(id("change"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChangePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ChangePayload::pos,
                ByteBufCodecs.VAR_INT, ChangePayload::emeralds,
                ChangePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record BuyPrizePayload(BlockPos pos, String prize) implements CustomPacketPayload {
        /**
         * The prize id is capped at 128 UTF-8 characters by the codec and looked up again on the
         * server, so the price and stock never come from the client.
         */
        public static final CustomPacketPayload.Type<BuyPrizePayload> TYPE = new CustomPacketPayload.Type<>(id("buy_prize"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPrizePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, BuyPrizePayload::pos,
                ByteBufCodecs.stringUtf8(128), BuyPrizePayload::prize,
                BuyPrizePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Turn loose tickets into a voucher; {@code amount < 0} means all loose tickets in the inventory. */
    public record MunchPayload(BlockPos pos, int amount, boolean merge) implements CustomPacketPayload {
        /**
         * merge also folds every voucher in the inventory into the new one; handleMunch rejects an
         * amount of 0 and anything below -1, so -1 is the only "all" value it accepts.
         */
        public static final CustomPacketPayload.Type<MunchPayload> TYPE = new CustomPacketPayload.Type<>(id("munch"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MunchPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, MunchPayload::pos,
                ByteBufCodecs.VAR_INT, MunchPayload::amount,
                ByteBufCodecs.BOOL, MunchPayload::merge,
                MunchPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Outcome echoed back to the client. */
    public record ShopResultPayload(int kind, int result, String what, int amount) implements CustomPacketPayload {
        /**
         * what is "voucher", "tokens" or a prize id, and amount is the voucher total, token count
         * or prize price; failures send 0, except NO_FUNDS for a prize, which carries the price.
         */
        public static final CustomPacketPayload.Type<ShopResultPayload> TYPE = new CustomPacketPayload.Type<>(id("shop_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopResultPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ShopResultPayload::kind,
                ByteBufCodecs.VAR_INT, ShopResultPayload::result,
                ByteBufCodecs.stringUtf8(128), ShopResultPayload::what,
                ByteBufCodecs.VAR_INT, ShopResultPayload::amount,
                ShopResultPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private ShopNetworking() {}

    /**
     * Registers the two server-to-client and three client-to-server payload types with their
     * codecs, then attaches handlers to the three client-to-server ones.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenShopPayload.TYPE, OpenShopPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ShopResultPayload.TYPE, ShopResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChangePayload.TYPE, ChangePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BuyPrizePayload.TYPE, BuyPrizePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MunchPayload.TYPE, MunchPayload.CODEC);

        // Every handler is run on the server thread via server.execute.
        ServerPlayNetworking.registerGlobalReceiver(MunchPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleMunch(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ChangePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleChange(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPrizePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleBuy(player, payload));
        });
        // Dropping the entry on disconnect keeps LAST_ACTION from holding a timestamp for every
        // player who ever traded.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_ACTION.remove(handler.player.getUUID()));
    }

    // ---- opening the UIs -------------------------------------------------------------

    public static void openChangeMachine(ServerPlayer player, BlockPos pos) {
        // A null source plays the sound to everyone nearby, the opener included.
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5f, 1.2f);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_CHANGE, ArcadeNetworking.currentPot(player)));
    }

    public static void openPrizeCounter(ServerPlayer player, BlockPos pos) {
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.4f);
        // the stock view needs the live registry before the screen opens
        PrizeAdminNetworking.sync(player);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_PRIZE, ArcadeNetworking.currentPot(player)));
    }

    public static void openMuncher(ServerPlayer player, BlockPos pos) {
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5f, 0.9f);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_MUNCHER, ArcadeNetworking.currentPot(player)));
    }

    // ---- handlers --------------------------------------------------------------------

    private static void handleMunch(ServerPlayer player, MunchPayload payload) {
        BlockPos pos = payload.pos();
        // A wrong or out-of-reach block and a bad amount are rejected before the cooldown is
        // touched, so malformed requests never reset the player's timer.
        if (!valid(player, pos, TicketMuncherBlock.class) || payload.amount() == 0 || payload.amount() < -1) {
            reply(player, KIND_MUNCHER, RESULT_INVALID, "voucher", 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_MUNCHER, RESULT_SLOW_DOWN, "voucher", 0);
            return;
        }

        int available = ArcadeNetworking.countItems(player, ArcadeEconomy.prizeItem());
        // -1 takes every loose ticket; a positive amount is clamped to what is held, e.g. asking
        // for 50 while holding 30 gives requested 30.
        int requested = payload.amount() < 0 ? available : Math.min(available, payload.amount());
        // computed in long so a pile of vouchers can't wrap the cap check into a negative
        long newTotal = requested;
        int vouchersToMerge = 0;
        // Vouchers are only counted here; nothing is removed until every check below passes. For
        // example, a stack of two vouchers worth 100 each plus 30 tickets gives newTotal 30 +
        // 100×2 = 230 and vouchersToMerge 2.
        if (payload.merge()) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.is(ModItems.TICKET_VOUCHER)) {
                    newTotal += (long) TicketVoucherItem.amount(stack) * stack.getCount();
                    vouchersToMerge += stack.getCount();
                }
            }
        }
        // Over the cap answers INVALID and every other rejection answers NO_FUNDS; once past this
        // check newTotal lies in 1..1,000,000, so the int casts below lose nothing.
        if (newTotal <= 0 || newTotal > MAX_VOUCHER || (vouchersToMerge == 1 && requested == 0)) {
            // an existing single voucher with nothing to add would be rewritten into an identical one
            reply(player, KIND_MUNCHER, newTotal > MAX_VOUCHER ? RESULT_INVALID : RESULT_NO_FUNDS, "voucher", 0);
            return;
        }

        ArcadeNetworking.takeItems(player, ArcadeEconomy.prizeItem(), requested);
        // Empties every slot that holds a voucher; their values are already inside newTotal, so
        // the one printed voucher replaces them all.
        if (payload.merge()) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (inventory.getItem(i).is(ModItems.TICKET_VOUCHER)) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
            }
            inventory.setChanged();
        }
        // PRINT IT!
        ArcadeNetworking.giveStack(player, TicketVoucherItem.of(ModItems.TICKET_VOUCHER, (int) newTotal));
        player.level().playSound(null, pos, SoundEvents.GENERIC_EAT, SoundSource.BLOCKS, 0.6f, 1.4f);
        player.level().playSound(null, pos, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS, 0.7f, 1.2f);
        ArcadeProgress.onVoucherPrinted(player, (int) newTotal);
        reply(player, KIND_MUNCHER, RESULT_OK, "voucher", (int) newTotal);
    }

    /**
     * A request counts only if the position is loaded, the block there is of the expected class
     * and the player is in reach; the && order means getBlockState is only called on a loaded
     * position.
     */
    private static boolean valid(ServerPlayer player, BlockPos pos, Class<? extends Block> blockClass) {
        ServerLevel level = player.serverLevel();
        return level.isLoaded(pos)
                && blockClass.isInstance(level.getBlockState(pos).getBlock())
                && ArcadeNetworking.inReach(player, pos);
    }

    /**
     * The current time is stored on every call, even a throttled one, so a client that keeps
     * sending stays blocked until it pauses: requests at 0, 100 and 250 ms are allowed, throttled
     * (100 − 0 < 120) and allowed (250 − 100 = 150).
     */
    private static boolean throttled(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = LAST_ACTION.put(player.getUUID(), now);
        return last != null && now - last < ACTION_COOLDOWN_MS;
    }

    /**
     * One gap shared by all three handlers, so a buy right after a munch is throttled as well.
     */
    private static final long ACTION_COOLDOWN_MS = 120L;

    /** UUID-keyed and pruned on disconnect. */
    private static final Map<UUID, Long> LAST_ACTION =
            new ConcurrentHashMap<>();

    private static void handleChange(ServerPlayer player, ChangePayload payload) {
        BlockPos pos = payload.pos();
        // The count as sent must lie in 1..16; asking for more than is held is not an error yet,
        // because it is clamped below.
        if (!valid(player, pos, ChangeMachineBlock.class) || payload.emeralds() < 1 || payload.emeralds() > 16) {
            reply(player, KIND_CHANGE, RESULT_INVALID, "tokens", 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_CHANGE, RESULT_SLOW_DOWN, "tokens", 0);
            return;
        }
        // E.g. asking for 10 while holding 4 orders 4; holding none gives 0 and NO_FUNDS.
        int ordered = Math.min(payload.emeralds(), ArcadeNetworking.countItems(player, Items.EMERALD));
        // The boolean from takeItems is honoured here, so a failed removal pays out nothing.
        if (ordered < 1 || !ArcadeNetworking.takeItems(player, Items.EMERALD, ordered)) {
            reply(player, KIND_CHANGE, RESULT_NO_FUNDS, "tokens", 0);
            return;
        }
        // Tokens scale linearly, ordered × ArcadeEconomy.TOKENS_PER_EMERALD.
        int tokens = ordered * ArcadeEconomy.TOKENS_PER_EMERALD;
        ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), tokens);
        player.level().playSound(player, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.7f, 1.6f);
        ArcadeProgress.onTokensBought(player, tokens);
        reply(player, KIND_CHANGE, RESULT_OK, "tokens", tokens);
    }

    private static void handleBuy(ServerPlayer player, BuyPrizePayload payload) {
        BlockPos pos = payload.pos();
        // An unknown id or a wrong block answers INVALID and echoes the client's string unchanged,
        // since there is no prize id to send.
        ArcadeEconomy.Prize prize = CustomPrizes.find(player.level().getServer(), payload.prize());
        if (prize == null || !valid(player, pos, PrizeCounterBlock.class)) {
            reply(player, KIND_PRIZE, RESULT_INVALID, payload.prize(), 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_PRIZE, RESULT_SLOW_DOWN, prize.id(), 0);
            return;
        }
        // The sold-out check comes after the cooldown, so a sold-out attempt still resets the
        // player's timer.
        if (prize.soldOut()) {
            reply(player, KIND_PRIZE, RESULT_SOLD_OUT, prize.id(), 0);
            return;
        }
        // Players with infinite materials get the prize without paying, and a price of 0 or less
        // skips takeTickets for everyone.
        boolean creative = player.hasInfiniteMaterials();
        if (!creative && prize.price() > 0 && !ArcadeNetworking.takeTickets(player, prize.price())) {
            reply(player, KIND_PRIZE, RESULT_NO_FUNDS, prize.id(), prize.price());
            return;
        }
        // Only prizes with a positive stock are counted down, and each such sale is followed by a
        // PrizeAdminNetworking broadcast of the change.
        if (prize.stock() > 0) {
            CustomPrizes.sold(player.level().getServer(), prize.id());
            PrizeAdminNetworking.broadcast(player.level().getServer());
        }
        // Each reward is copied, so the stack handed to the player is never the one held by the
        // prize.
        for (ItemStack reward : prize.rewards().get()) {
            ArcadeNetworking.giveStack(player, reward.copy());
        }
        player.level().playSound(player, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.5f, 1.5f);
        ArcadeProgress.onPrizeBought(player, prize);
        // The amount is the price even for a creative player who paid nothing.
        reply(player, KIND_PRIZE, RESULT_OK, prize.id(), prize.price());
    }

    /**
     * Each handler outcome goes out through here as one ShopResultPayload.
     */
    private static void reply(ServerPlayer player, int kind, int result, String what, int amount) {
        ServerPlayNetworking.send(player, new ShopResultPayload(kind, result, what, amount));
    }
}
