/*
 * Each test exercises the arcade economy against one shared server that ExampleHost starts. A test
 * places machines by clicking with the block item, then drives them the way a client would: it
 * feeds payloads into the player's connection and ticks the server. It then checks the newest
 * payload of a type sent back, inventory counts and the last shown message. The server, its world
 * and the spot counter persist across tests, so each player gets a separate floor 40 blocks
 * further east. Requests from one player separated by Thread.sleep(130) would otherwise hit the
 * RESULT_SLOW_DOWN refusal that a back-to-back request gets.
 */
package host;

import static com.example.network.OwnerNetworking.*;
import static com.example.network.PrizeAdminNetworking.*;
import static com.example.network.ShopNetworking.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.CustomPrizes;
import com.example.item.TicketVoucherItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Change machine, prize counter, ticket muncher and machine owners, played from the mod's start. */
class EconomyJobsTest {

    /**
     * Started once when the class loads; every test shares this server and world, so nothing a
     * test builds is cleared before the next one.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    /**
     * Never reset; each player() call bumps it first, so the first floor sits at x 40, the next at
     * x 80, keeping tests' machines apart.
     */
    private static int spot;

    /** A new player standing two blocks south of a fresh floor block, on its own spot of the world. */
    static ServerPlayer player(String name) {
        // Example: on the third call spot becomes 3, so the floor is at (120, 63, 0) and the
        // player joins at (120, 64, 2).
        BlockPos floor = new BlockPos(40 * ++spot, 63, 0);
        SERVER.overworld().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        return ExampleHost.join(SERVER, name, floor.above().south(2));
    }

    /** The player places the block from its item two blocks north of them (and {@code east}); returns its position. */
    static BlockPos place(ServerPlayer player, Block block, int east) {
        // From a player at (x, 64, 2) this is (x, 63, 0) shifted east, which for east 0 is the
        // floor block player() made.
        BlockPos floor = player.blockPosition().north(2).below().east(east);
        // Makes sure a supporting block exists when east is nonzero, since the click needs a top
        // face to place onto.
        SERVER.overworld().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(player, floor, Direction.UP);
        // Fails the test at once if the click did not place the block, rather than letting later
        // payloads hit air.
        assertEquals(block, SERVER.overworld().getBlockState(floor.above()).getBlock());
        return floor.above();
    }

    /** The player right-clicks the block with what they hold, and the server ticks. */
    static void use(ServerPlayer player, BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The south face is the one facing the player, who stands two blocks south.
        ExampleHost.click(player, pos, Direction.SOUTH);
        SERVER.tick();
    }

    /** The client sends the payload; the server runs it on its next tick. */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Queued as if it came from the client; the tick below is what lets the server handle it
        // before the test reads replies.
        player.connection.receive(payload);
        SERVER.tick();
    }

    /**
     * Returns the newest payload of the type; fails with "no " plus the type id when the server
     * never sent one.
     */
    static <T extends CustomPacketPayload> T last(ServerPlayer player, CustomPacketPayload.Type<T> type) {
        List<T> sent = player.connection.sentPayloads(type);
        assertTrue(!sent.isEmpty(), "no " + type.id());
        return sent.get(sent.size() - 1);
    }

    /** The last message the player saw starts with this key. */
    static void said(ServerPlayer player, String key) {
        // Shown messages read as translation keys, with arguments in brackets (see the owner
        // summary check); the assertion message prints the whole text on failure.
        String shown = player.shownMessages.get(player.shownMessages.size() - 1).message().getString();
        assertTrue(shown.startsWith("minigamesarcade." + key), shown);
    }

    private static int result(ServerPlayer player) {
        // Reads the newest result, which is the previous request's result if the server sent none
        // for the latest one.
        return last(player, ShopResultPayload.TYPE).result();
    }

    static int count(ServerPlayer player, Item item) {
        return player.getInventory().countItem(item);
    }

    /** The ticket value of each voucher the player carries. */
    private static List<Integer> vouchers(ServerPlayer player) {
        // One entry per voucher stack in the main inventory, in slot order, so later list
        // comparisons also check slot order.
        List<Integer> out = new ArrayList<>();
        for (ItemStack s : player.getInventory().items) {
            if (s.is(ModItems.TICKET_VOUCHER)) {
                out.add(TicketVoucherItem.amount(s));
            }
        }
        return out;
    }


    @Test
    void changeMachineTurnsEmeraldsIntoTokens() {
        ServerPlayer p = player("Changer");
        BlockPos machine = place(p, ModBlocks.CHANGE_MACHINE, 0);
        use(p, machine, ItemStack.EMPTY);
        assertEquals(KIND_CHANGE, last(p, OpenShopPayload.TYPE).kind());

        // Five emeralds for a request of 16; the expected 20 tokens and zero emeralds left mean
        // all five convert at 4 tokens each.
        p.getInventory().add(new ItemStack(Items.EMERALD, 5));
        send(p, new ChangePayload(machine, 16));
        assertEquals(new ShopResultPayload(KIND_CHANGE, RESULT_OK, "tokens", 20),
                last(p, ShopResultPayload.TYPE));
        assertEquals(0, count(p, Items.EMERALD));
        assertEquals(20, count(p, ModItems.ARCADE_TOKEN));
    }

    @Test
    void muncherPrintsLooseTicketsAndVouchersIntoOneVoucher() {
        ServerPlayer p = player("Muncher");
        BlockPos muncher = place(p, ModBlocks.TICKET_MUNCHER, 0);
        use(p, muncher, ItemStack.EMPTY);
        assertEquals(KIND_MUNCHER, last(p, OpenShopPayload.TYPE).kind());

        p.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 70));
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 30));
        // The expected total of 100 is the 70 loose tickets plus the 30 already on the voucher,
        // all folded into a single voucher.
        send(p, new MunchPayload(muncher, -1, true));
        assertEquals(100, last(p, ShopResultPayload.TYPE).amount());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertEquals(List.of(100), vouchers(p));
    }

    @Test
    void prizeCounterSellsForLooseTicketsThenVouchersWithChange() {
        ServerPlayer p = player("Buyer");
        BlockPos counter = place(p, ModBlocks.PRIZE_COUNTER, 0);
        use(p, counter, ItemStack.EMPTY);
        assertEquals(KIND_PRIZE, last(p, OpenShopPayload.TYPE).kind());
        // Opening the counter also sends the prize list, not just the open-shop payload.
        assertTrue(!p.connection.sentPayloads(SyncPayload.TYPE).isEmpty());

        p.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 25));
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 50));
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 20));
        // Funds total 95 (25 loose plus vouchers of 50 and 20) against a price of 60. Loose
        // tickets go first, leaving 35 due; both vouchers (70) are taken and 35 comes back as a
        // new voucher.
        send(p, new BuyPrizePayload(counter, "spectator_tablet"));
        assertEquals(new ShopResultPayload(KIND_PRIZE, RESULT_OK, "spectator_tablet", 60),
                last(p, ShopResultPayload.TYPE));
        assertEquals(1, count(p, ModItems.SPECTATOR_TABLET));
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertEquals(List.of(35), vouchers(p));
    }

    @Test
    void datapackPrizeIsOnTheShelfAndSells() {
        ServerPlayer p = player("Datapacker");
        BlockPos counter = place(p, ModBlocks.PRIZE_COUNTER, 0);
        use(p, counter, ItemStack.EMPTY);
        CustomPrizes.Entry entry = last(p, SyncPayload.TYPE).entries().get(0);
        // The first synced entry is the datapack prize, priced so that exactly 40 tickets buy it
        // with nothing left over.
        assertEquals("dp:minigamesarcade:golden_apple#0", entry.id());
        assertEquals(40, entry.price());

        p.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 40));
        send(p, new BuyPrizePayload(counter, entry.id()));
        assertEquals(RESULT_OK, result(p));
        assertEquals(1, count(p, Items.GOLDEN_APPLE));
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));

        int synced = p.connection.sentPayloads(SyncPayload.TYPE).size();
        SERVER.reloadResources(); // /reload: the list is read again and sent to everyone
        // A resource reload pushes exactly one fresh prize list to this player, and the entry
        // keeps the same id.
        assertEquals(synced + 1, p.connection.sentPayloads(SyncPayload.TYPE).size());
        assertEquals(entry.id(), last(p, SyncPayload.TYPE).entries().get(0).id());
    }

    @Test
    void operatorAddsRestocksAndRemovesACustomPrize() throws InterruptedException {
        ServerPlayer op = player("Operator");
        // Level 2 is what lets this player's AdminPayload be accepted; the visitor, without it, is
        // refused at the end.
        op.permissionLevel = 2;
        BlockPos counter = place(op, ModBlocks.PRIZE_COUNTER, 0);
        // Joining at the operator's position keeps the visitor within reach of the counter; a
        // buyer 20 blocks away gets RESULT_INVALID in a later test.
        ServerPlayer visitor = ExampleHost.join(SERVER, "Visitor", op.blockPosition());
        visitor.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 64));

        op.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
        send(op, new AdminPayload(counter, ACTION_ADD, "", 10, "Gems!", 1));
        // The added prize copies the held stack of 3 diamonds at price 10; the entry's category
        // comes back lower-cased with the punctuation dropped, and the stock is 1.
        assertEquals(new ShopResultPayload(KIND_ADMIN, 0, "added", 10), last(op, ShopResultPayload.TYPE));
        SyncPayload sync = last(visitor, SyncPayload.TYPE);
        CustomPrizes.Entry added = sync.entries().get(sync.entries().size() - 1);
        assertEquals(List.of(3, 10, "gems", 1, false), List.of(added.stack().getCount(), added.price(), added.category(),
                added.stock(), sync.admin()));
        assertTrue(last(op, SyncPayload.TYPE).admin());

        send(visitor, new BuyPrizePayload(counter, added.id()));
        assertEquals(3, count(visitor, Items.DIAMOND));
        Thread.sleep(130);
        send(visitor, new BuyPrizePayload(counter, added.id()));
        // Stock 1 was used up by the first purchase, so the second one is refused.
        assertEquals(RESULT_SOLD_OUT, result(visitor));

        send(op, new AdminPayload(counter, ACTION_RESTOCK, added.id(), 0, "", 0));
        Thread.sleep(130);
        send(visitor, new BuyPrizePayload(counter, added.id()));
        assertEquals(6, count(visitor, Items.DIAMOND));
        // Two purchases at 10 each: 64 - 20 = 44 tickets left, and 3 + 3 diamonds.
        assertEquals(44, count(visitor, ModItems.PRIZE_TICKET));

        send(op, new AdminPayload(counter, ACTION_REMOVE, added.id(), 0, "", 0));
        assertEquals("removed", last(op, ShopResultPayload.TYPE).what());
        Thread.sleep(130);
        send(visitor, new BuyPrizePayload(counter, added.id()));
        assertEquals(RESULT_INVALID, result(visitor));
        // Sent by a player without permission, so the reply names no_permission.
        send(visitor, new AdminPayload(counter, ACTION_ADD, "", 1, "", -1));
        assertEquals("no_permission", last(visitor, ShopResultPayload.TYPE).what());
    }

    @Test
    void ownerClaimsAMachineSetsItsPriceAndCollectsWhatAVisitorPaid() {
        ServerPlayer owner = player("Owner");
        BlockPos slot = place(owner, ModBlocks.SLOT_MACHINE, 0);
        ItemStack key = new ItemStack(ModItems.OWNER_KEY);
        // The first key use claims the machine; the second, below, opens the owner panel at the
        // default multiplier 1.
        use(owner, slot.above(), key);
        said(owner, "owner.claimed");
        use(owner, slot.above(), key);
        assertEquals(1, last(owner, PanelPayload.TYPE).mult());

        send(owner, new ActionPayload(slot, ACTION_PRICE, 3));
        assertEquals(3, last(owner, PanelPayload.TYPE).mult());

        ServerPlayer visitor = ExampleHost.join(SERVER, "Patron", owner.blockPosition());
        use(visitor, slot.above(), new ItemStack(ModItems.ARCADE_TOKEN, 10));
        // At multiplier 3 one play costs 3 tokens: 10 - 3 = 7.
        assertEquals(7, count(visitor, ModItems.ARCADE_TOKEN));

        send(owner, new ActionPayload(slot, ACTION_COLLECT, 0));
        PanelPayload panel = last(owner, PanelPayload.TYPE);
        // Collecting empties the till into the owner's inventory, while earned and plays keep the
        // running totals of 3 tokens and 1 play.
        assertEquals(List.of(0, 3, 1), List.of(panel.till(), panel.earned(), panel.plays()));
        assertEquals(3, count(owner, ModItems.ARCADE_TOKEN));
        owner.setItemInHand(InteractionHand.MAIN_HAND, key);
        owner.gameMode.useItem(owner, owner.serverLevel(), key, InteractionHand.MAIN_HAND); // the key in the air
        // The summary arguments match the panel state: 1 play, 0 in the till, 3 earned.
        said(owner, "owner.summary[1, 0, 3]");
    }

    @Test
    void shopsRefuseBadRequestsAndChargeNothing() throws InterruptedException {
        ServerPlayer p = player("Haggler");
        BlockPos change = place(p, ModBlocks.CHANGE_MACHINE, 0);
        p.getInventory().add(new ItemStack(Items.EMERALD, 2));
        List<Integer> results = new ArrayList<>();
        // With 2 emeralds held, a request of 17 is refused while a request of 1 below succeeds.
        send(p, new ChangePayload(change, 17));
        results.add(result(p));
        send(p, new ChangePayload(change.east(), 1)); // not a change machine
        results.add(result(p));
        send(p, new ChangePayload(change, 1));
        send(p, new ChangePayload(change, 1)); // too soon after the last one
        results.add(result(p));
        // Only the first of the two quick requests converted an emerald, giving 4 tokens.
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));

        p.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 50));
        BlockPos counter = change.east(2);
        // Set straight into the world rather than placed by a click.
        SERVER.overworld().setBlockAndUpdate(counter, ModBlocks.PRIZE_COUNTER.defaultBlockState());
        Thread.sleep(130);
        // Costs 200 against the 50 tickets held.
        send(p, new BuyPrizePayload(counter, "mini_jukebox")); // 200 tickets
        results.add(result(p));
        send(p, new BuyPrizePayload(counter, "no_such_prize"));
        results.add(result(p));
        p.setPos(p.getX() + 20, p.getY(), p.getZ()); // walks away
        Thread.sleep(130);
        send(p, new BuyPrizePayload(counter, "arcade_guide"));
        results.add(result(p));
        // Every refusal charged nothing, so all 50 tickets remain.
        assertEquals(List.of(RESULT_INVALID, RESULT_INVALID, RESULT_SLOW_DOWN, RESULT_NO_FUNDS, RESULT_INVALID,
                RESULT_INVALID), results);
        assertEquals(50, count(p, ModItems.PRIZE_TICKET));
    }

    @Test
    void muncherPrintsPartOfTheTicketsAndRefusesEmptyOrOversizedVouchers() throws InterruptedException {
        ServerPlayer p = player("Nibbler");
        BlockPos muncher = place(p, ModBlocks.TICKET_MUNCHER, 0);
        p.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 70));
        // Prints only 30 of the 70 loose tickets, leaving 40.
        send(p, new MunchPayload(muncher, 30, false));
        assertEquals(40, count(p, ModItems.PRIZE_TICKET));
        assertEquals(List.of(30), vouchers(p));

        p.getInventory().clearContent();
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 30));
        Thread.sleep(130);
        send(p, new MunchPayload(muncher, -1, true)); // one voucher alone: nothing to print
        assertEquals(RESULT_NO_FUNDS, result(p));
        // A zero amount is refused outright, unlike the -1 request above.
        send(p, new MunchPayload(muncher, 0, true));
        assertEquals(RESULT_INVALID, result(p));

        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, MAX_VOUCHER));
        Thread.sleep(130);
        // Merging would need a voucher of 30 + MAX_VOUCHER, so the request is refused and both
        // vouchers stay as they were.
        send(p, new MunchPayload(muncher, -1, true));
        assertEquals(RESULT_INVALID, result(p));
        assertEquals(List.of(30, MAX_VOUCHER), vouchers(p));
    }

    @Test
    void ownedMachinesAreGuardedFromVisitors() {
        ServerPlayer owner = player("Landlord");
        BlockPos slot = place(owner, ModBlocks.SLOT_MACHINE, 0);
        use(owner, slot, new ItemStack(ModItems.OWNER_KEY));
        send(owner, new ActionPayload(slot, ACTION_PRICE, 9));
        // Asking for 9 leaves the multiplier at 5, the most the panel accepts here.
        assertEquals(5, last(owner, PanelPayload.TYPE).mult());

        ServerPlayer visitor = ExampleHost.join(SERVER, "Tenant", owner.blockPosition());
        use(visitor, slot, new ItemStack(ModItems.OWNER_KEY));
        said(visitor, "owner.owned_by");
        assertTrue(visitor.connection.sentPayloads(PanelPayload.TYPE).isEmpty());
        send(visitor, new ActionPayload(slot, ACTION_COLLECT, 0));
        // The visitor gets only a closed-panel reply to an owner action, and nothing is collected.
        assertTrue(!last(visitor, PanelPayload.TYPE).open());

        use(visitor, slot.above(), new ItemStack(ModItems.ARCADE_TOKEN, 4)); // 1 token at x5
        assertEquals(4, count(visitor, ModItems.ARCADE_TOKEN));
        assertTrue(visitor.shownMessages.stream().anyMatch(m -> m.message().getString().startsWith("minigamesarcade.owner.too_dear")));

        visitor.gameMode.destroyBlock(slot);
        said(visitor, "owner.protected");
        // The break attempt is blocked and the block stays in place.
        assertEquals(ModBlocks.SLOT_MACHINE, SERVER.overworld().getBlockState(slot).getBlock());
        send(owner, new ActionPayload(slot, ACTION_RELEASE, 0));
        assertTrue(!last(owner, PanelPayload.TYPE).open());
        // After release the machine has no owner, so any player's key claims it.
        use(visitor, slot, new ItemStack(ModItems.OWNER_KEY));
        said(visitor, "owner.claimed");
    }
}
