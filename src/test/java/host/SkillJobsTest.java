/*
 * Each skill-game test puts a player on a fresh stone floor 40 blocks east of the last, places one
 * machine, pays it in tokens, then plays it by setting the player's look or hand and ticking the
 * shared server. Progress is read from the payloads sent to the player, from a block entity's
 * fields, or from the NBT its update tag carries to clients, and each finished round's tickets are
 * checked against ArcadeEconomy or the jackpot pot. Where the games space actions by real time,
 * the test thread sleeps. The last tests check busy and short-purse refusals, refused skee-ball
 * throws and BowlingScore's frame scoring on its own.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BowlingScore;
import com.example.arcade.GalleryRules;
import com.example.arcade.SkeeMeter;
import com.example.block.BowlingAlleyBlock;
import com.example.block.ShootingGalleryBlock;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.HookADuckBlockEntity;
import com.example.block.entity.ShootingGalleryBlockEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.BowlingNetworking;
import com.example.network.GalleryNetworking;
import com.example.network.HoopNetworking;
import com.example.network.SessionNetworking;
import com.example.network.SkeeNetworking;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The skill games played from the mod's start: skee-ball, hoop shot, silverfish smash, bowling, gallery, duck. */
class SkillJobsTest {

    /**
     * One server shared by every test here, so jackpot pot and global scores carry over from test
     * to test.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    /**
     * Advanced by player(); each test places its machine at the nextX left by its own player()
     * call.
     */
    private static int nextX = 0;

    /** A player on a stone floor, facing north. */
    private static ServerPlayer player(String name) {
        // Each floor spans x ±6 and z from -12 to 4 at y 63, so machines 40 apart never overlap.
        nextX += 40;
        ServerLevel level = SERVER.overworld();
        for (int x = -6; x <= 6; x++) {
            for (int z = -12; z <= 4; z++) {
                level.setBlockAndUpdate(new BlockPos(nextX + x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        ServerPlayer p = ExampleHost.join(SERVER, name, new BlockPos(nextX, 64, 0));
        // Yaw 180 faces north (-z), toward the machines placed on the z ≤ 0 side.
        p.setYRot(180);
        return p;
    }

    /** The player places the block by clicking the floor at {@code floor}, with their hand then emptied. */
    private static BlockPos place(ServerPlayer p, Block block, BlockPos floor) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(p, floor, Direction.UP);
        // Emptying the hand stops a later click from placing another block.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return floor.above();
    }

    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> got = p.connection.sentPayloads(type);
        assertFalse(got.isEmpty(), "no " + type.id());
        return got.get(got.size() - 1);
    }

    private static int count(ServerPlayer p, Item item) {
        return p.getInventory().countItem(item);
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) SERVER.tick();
    }

    /**
     * Blocks the test thread for real time; no server tick happens during it.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lastMessage(ServerPlayer p) {
        // Throws when the player has seen no message; otherwise the newest one's text.
        return p.shownMessages.get(p.shownMessages.size() - 1).message().getString();
    }

    /** The hold that lands this ball in the bullseye with a straight aim, as a steady player would find. */
    private static int bullseyeHold(long ballSeed) {
        SkeeMeter.Spec spec = SkeeMeter.spec(ballSeed);
        // Tries each hold from 60 up to 1499 and keeps the first whose straight aim lands in the
        // bullseye; 700 is used when none does.
        for (int hold = 60; hold < 1500; hold++) {
            if (SkeeMeter.ringFor(SkeeMeter.launchAim(spec, 0), SkeeMeter.launchPower(spec, hold)).equals("bullseye")) {
                return hold;
            }
        }
        return 700;
    }

    @Test
    void skeeBallTokenInNineBallsRingsScoredTicketsPaid() {
        ServerPlayer p = player("Skee");
        BlockPos lane = place(p, ModBlocks.SKEE_BALL, new BlockPos(nextX, 63, -1));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        // Clicking the south face of the block north of the lane starts the game.
        ExampleHost.click(p, lane.north(), Direction.SOUTH);
        // Skee-ball costs 1 of the 2 tokens.
        assertEquals(1, count(p, ModItems.ARCADE_TOKEN));
        SkeeNetworking.StatePayload state = last(p, SkeeNetworking.StatePayload.TYPE);
        assertTrue(state.active());
        for (int ball = 0; ball < 9; ball++) {
            // Waits 610 ms of real time before each of the nine throws.
            pause(610);
            p.connection.receive(new SkeeNetworking.ChargePayload(lane, true));
            p.connection.receive(new SkeeNetworking.ThrowPayload(lane, bullseyeHold(state.ballSeed()), 0f));
            SERVER.tick();
            // The ball must be flying on the tick after the throw.
            assertTrue(last(p, SkeeNetworking.StatePayload.TYPE).inFlight(), "ball " + ball);
            for (int t = 0; t < 200 && last(p, SkeeNetworking.StatePayload.TYPE).inFlight(); t++) SERVER.tick();
            // The state after the ball lands carries the next ball's seed.
            state = last(p, SkeeNetworking.StatePayload.TYPE);
        }
        assertFalse(state.active());
        // At least 150 over nine balls.
        assertTrue(state.score() >= 150, "score " + state.score());
        // The payout is checked only after 100 more ticks.
        ticks(100);
        assertEquals(ArcadeEconomy.skeeTickets(state.score()), count(p, ModItems.PRIZE_TICKET));
        // The score sent last must also be on the global skee_ball list under the player's name.
        assertTrue(ArcadeGlobalScoresSavedData.get(SERVER).top("skee_ball").stream()
                .anyMatch(e -> e.name().equals("Skee") && e.score() == last(p, SkeeNetworking.StatePayload.TYPE).score()));
    }

    /** Holds use with the main-hand item for {@code ticks} server ticks, then lets go. */
    private static void charge(ServerPlayer p, int ticks) {
        // Starts using the held item the way a right-click does, so the hold time is counted in
        // server ticks.
        p.gameMode.useItem(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        ticks(ticks);
        p.releaseUsingItem();
    }

    @Test
    void hoopShotTokenInBasketballsChargedAndThrownBasketsScoredTicketsPaid() {
        ServerPlayer p = player("Hooper");
        BlockPos start = place(p, ModBlocks.HOOP_SHOT, new BlockPos(nextX, 63, 0));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        ExampleHost.click(p, start, Direction.UP);
        // Hoop shot takes both tokens and puts a basketball in the hand.
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        assertTrue(p.getMainHandItem().is(ModItems.ARCADE_BASKETBALL));
        // Pitch -46 looks upward.
        p.setXRot(-46);
        for (int shot = 0; shot < 7; shot++) {
            pause(510);
            // Each shot is a 10-tick charge after 510 ms of real time, then 30 ticks of flight.
            charge(p, 10);
            ticks(30);
        }
        HoopNetworking.StatePayload state = last(p, HoopNetworking.StatePayload.TYPE);
        assertEquals(7, state.baskets());
        // Seven baskets at 3 points each make 21.
        assertEquals(21, state.score());
        // The round ends within these 700 ticks; then it pays 3 tickets and takes back the
        // basketball.
        ticks(700);
        state = last(p, HoopNetworking.StatePayload.TYPE);
        assertFalse(state.active());
        assertEquals(3, state.tickets());
        assertEquals(3, count(p, ModItems.PRIZE_TICKET));
        assertEquals(0, count(p, ModItems.ARCADE_BASKETBALL));
    }

    /** Turns the player's head toward a point. */
    private static void lookAt(ServerPlayer p, Vec3 at) {
        Vec3 d = at.subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // Negating the angle gives the same pitch as atan2(-dy, ...): positive below the eye.
        p.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
    }

    private static CompoundTag display(BlockPos pos) {
        // The block entity's update tag is the data sent to clients to draw the display.
        return SERVER.overworld().getBlockEntity(pos).getUpdateTag(SERVER.registryAccess());
    }

    /** Entry i of a list of longs the display stored. */
    private static long at(CompoundTag d, String key, int i) {
        // Decodes the long list stored under key and returns entry i; a missing or malformed tag
        // throws.
        return Codec.LONG.listOf().parse(NbtOps.INSTANCE, d.get(key)).getOrThrow().get(i);
    }

    @Test
    void silverfishSmashTokenInMalletHitsByLeftClickScoreAndTickets() {
        ServerPlayer p = player("Smasher");
        BlockPos master = place(p, ModBlocks.WHACK_MACHINE, new BlockPos(nextX, 63, -1));
        Direction facing = SERVER.overworld().getBlockState(master).getValue(WhackMachineBlock.FACING);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        ExampleHost.click(p, master, Direction.UP);
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        // Paying both tokens makes the display active.
        assertTrue(display(master).getBoolean("active"));
        // The pot is read before the round, since a top-tier round pays it out.
        int pot = ArcadeJackpotSavedData.get(SERVER).pot();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PADDED_MALLET));
        for (int t = 0; t < 640 && display(master).getBoolean("active"); t++) {
            CompoundTag d = display(master);
            long now = SERVER.overworld().getGameTime();
            // Eight holes; only kinds 1 and 2 are swung at.
            for (int i = 0; i < 8; i++) {
                int kind = d.getIntArray("kind")[i];
                // A hole is hit only when not yet hit (hit below 0) and between one tick after its
                // up time and its down time.
                if ((kind == 1 || kind == 2) && at(d, "hit", i) < 0
                        && now >= at(d, "up", i) + 1 && now < at(d, "down", i)) {
                    lookAt(p, WhackMachineBlock.holeWorld(master, facing, i, 0));
                    // Starting to break the machine block is the left-click that swings the mallet
                    // at the hole looked at.
                    p.gameMode.handleBlockBreakAction(master, Direction.UP);
                    // One swing per tick, at the first hole that qualifies.
                    break;
                }
            }
            SERVER.tick();
        }
        CompoundTag end = display(master);
        assertFalse(end.getBoolean("active"));
        // Every silverfish hit: the top tier, and the jackpot with it.
        assertTrue(end.getInt("score") >= 1200, "score " + end.getInt("score"));
        // The round pays 45 tickets.
        assertEquals(45, end.getInt("last_tickets"));
        assertEquals(45 + pot + 4, count(p, ModItems.PRIZE_TICKET)); // the round's 4 reach the jackpot with its first swing
        assertEquals("Smasher", ArcadeGlobalScoresSavedData.get(SERVER).top("silverfish_smash").get(0).name());
    }

    @Test
    void bowlingLaneClickedBallChargedAndThrownPinsKnockedFramesScoredTicketsPaid() {
        ServerPlayer p = player("Bowler");
        BlockPos start = place(p, ModBlocks.BOWLING_ALLEY, new BlockPos(nextX, 63, -1));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        // The lane is clicked three blocks north of where the block was placed.
        ExampleHost.click(p, start.north(3), Direction.UP);
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        for (int t = 0; t < 6000 && last(p, BowlingNetworking.StatePayload.TYPE).active(); t++) {
            // Whenever a bowling ball is back in hand, it is charged for 30 ticks and thrown.
            if (p.getMainHandItem().is(ModItems.BOWLING_BALL)) {
                charge(p, 30);
            }
            SERVER.tick();
        }
        BowlingNetworking.StatePayload end = last(p, BowlingNetworking.StatePayload.TYPE);
        assertFalse(end.active());
        // The tickets shown in the end state match the score's payout and are all in the
        // inventory.
        assertEquals(ArcadeEconomy.bowlTickets(end.score()), end.tickets());
        assertEquals(end.tickets(), count(p, ModItems.PRIZE_TICKET));
    }

    @Test
    void aBowlingAlleyPlacedMirroredKeepsItsLinksAndStartsFromItsReturn() {
        ServerPlayer p = player("Mirrored");
        BlockPos start = place(p, ModBlocks.BOWLING_ALLEY, new BlockPos(nextX, 63, -1));
        ServerLevel level = p.serverLevel();
        BlockPos copy = start.west(3); // mirrored north-south, so its lane runs south
        List<BlockPos> parts = new java.util.ArrayList<>();
        for (BowlingAlleyBlock.Part part : BowlingAlleyBlock.Part.values()) {
            // Where each part sits for the lane placed facing north.
            BlockPos at = BowlingAlleyBlock.partPos(start, Direction.NORTH, part);
            // x and y offsets are copied while the z offset is flipped: a part 2 north of start
            // lands 2 south of copy.
            BlockPos to = copy.offset(at.getX() - start.getX(), at.getY() - start.getY(), start.getZ() - at.getZ());
            // These flags skip neighbour updates, so the copied parts are left exactly as
            // mirrored.
            level.setBlock(to, level.getBlockState(at).mirror(Mirror.LEFT_RIGHT), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            parts.add(to);
        }
        for (BlockPos at : parts) {
            for (Direction d : Direction.values()) {
                BlockState state = level.getBlockState(at);
                // Each part must keep its state when checked against every neighbour, so the
                // mirrored links still hold.
                assertEquals(state, state.updateShape(d, level.getBlockState(at.relative(d)), level, at, at.relative(d)), at + " " + d);
            }
        }
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        ExampleHost.click(p, parts.get(1), Direction.UP); // the return sends the token to its own start
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        // The round that starts is the mirrored lane's own, at copy.
        assertEquals(copy, last(p, BowlingNetworking.StatePayload.TYPE).pos());
    }

    @Test
    void shootingGalleryTokenInShotsScoredTicketsPaid() {
        ServerPlayer p = player("Sharpshooter");
        BlockPos master = place(p, ModBlocks.SHOOTING_GALLERY, new BlockPos(nextX, 63, -1));
        Direction facing = SERVER.overworld().getBlockState(master).getValue(ShootingGalleryBlock.FACING);
        ShootingGalleryBlockEntity be = (ShootingGalleryBlockEntity) SERVER.overworld().getBlockEntity(master);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        // Both tokens start a round.
        ExampleHost.click(p, master, Direction.UP);
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        assertTrue(last(p, GalleryNetworking.RoundPayload.TYPE).active());
        int pot = ArcadeJackpotSavedData.get(SERVER).pot();
        for (int t = 0; t < 700 && be.active(); t++) {
            // Ticks since the round started, the time the target paths are computed from.
            long tick = SERVER.overworld().getGameTime() - be.startTick();
            List<GalleryRules.Target> plan = be.plan();
            for (int i = 0; i < plan.size(); i++) {
                GalleryRules.Target target = plan.get(i);
                double a = GalleryRules.across(target, tick);
                // Decoys are skipped, as are targets already hit or not yet between 0.3 and 2.7
                // across.
                if (target.kind() != GalleryRules.DECOY && be.hitAt(i) < 0 && a > 0.3 && a < 2.7) {
                    lookAt(p, ShootingGalleryBlock.toWorld(master, facing, a, GalleryRules.RAIL_D,
                            GalleryRules.ROW_Y[target.row()]));
                    // One shot per tick, at the first target that qualifies.
                    p.connection.receive(new GalleryNetworking.ShootPayload(master));
                    break;
                }
            }
            SERVER.tick();
        }
        assertFalse(last(p, GalleryNetworking.RoundPayload.TYPE).active());
        // The round ended with every shot used.
        assertEquals(0, be.shots());
        int score = be.lastScore();
        assertTrue(score >= 300, "score " + score);
        // A score of 480 or more also pays the jackpot pot read before the round.
        int paid = ArcadeEconomy.galleryTickets(score) + (score >= 480 ? pot : 0);
        assertEquals(paid, be.lastTickets());
        assertEquals(paid, count(p, ModItems.PRIZE_TICKET));
    }

    private static void use(ServerPlayer p) {
        p.gameMode.useItem(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    @Test
    void hookADuckTokenInHooksCastAndReeledTicketsPaid() {
        ServerPlayer p = player("Angler");
        BlockPos master = place(p, ModBlocks.HOOK_A_DUCK, new BlockPos(nextX, 63, -2));
        HookADuckBlockEntity be = (HookADuckBlockEntity) SERVER.overworld().getBlockEntity(master);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        ExampleHost.click(p, master, Direction.UP);
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        assertTrue(be.active());
        // A vanilla fishing rod is the tool for this game.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
        // Pitch 37 looks down.
        p.setXRot(37);
        int pot = ArcadeJackpotSavedData.get(SERVER).pot();
        for (int t = 0; t < 900 && be.active(); t++) {
            // Casts when no bobber is out and hooks remain; reels in once a bite shows.
            if (p.fishing == null && be.hooks() > 0) use(p);
            else if (be.bite() >= 0) use(p);
            SERVER.tick();
        }
        // All hooks are used, with at least 3 tickets paid.
        assertEquals(0, be.hooks());
        assertTrue(be.lastTickets() >= 3);
        int paid = be.lastTickets();
        assertEquals(paid, count(p, ModItems.PRIZE_TICKET));
    }

    @Test
    void tokenMachinesRefuseShortPurseAndTakeNoSecondPlayer() {
        Block[] blocks = {ModBlocks.SKEE_BALL, ModBlocks.HOOP_SHOT, ModBlocks.WHACK_MACHINE, ModBlocks.BOWLING_ALLEY,
                ModBlocks.SHOOTING_GALLERY, ModBlocks.HOOK_A_DUCK};
        // Each block's floor z matches the one its own test uses.
        int[] floorZ = {-1, 0, -1, -1, -1, -2};
        String[] busy = {"skee.lane_busy", "hoop.busy", "silverfish_smash.busy", "bowling.busy",
                "shooting_gallery.busy", "hook_a_duck.busy"};
        for (int i = 0; i < blocks.length; i++) {
            ServerPlayer a = player("Short" + i);
            BlockPos at = place(a, blocks[i], new BlockPos(nextX, 63, floorZ[i]));
            BlockPos click = blocks[i] == ModBlocks.BOWLING_ALLEY ? at.north(3) : at;
            // The short-purse check is skipped for skee-ball, the first machine.
            if (i > 0) {
                a.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 1));
                ExampleHost.click(a, click, Direction.UP);
                // One token gets the need message with 2 as its argument, and the token stays.
                assertEquals("minigamesarcade.coin.need[2]", lastMessage(a), blocks[i].toString());
                assertEquals(1, count(a, ModItems.ARCADE_TOKEN));
            }
            // The second player joins where the first stands.
            ServerPlayer b = ExampleHost.join(SERVER, "Rich" + i, a.blockPosition());
            b.setYRot(180);
            b.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
            ExampleHost.click(b, click, Direction.UP);
            // The second player is charged, so the machine is now in use.
            assertTrue(count(b, ModItems.ARCADE_TOKEN) < 2, blocks[i].toString());
            a.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
            // The first player, now able to pay, is told the machine is busy and keeps both
            // tokens.
            ExampleHost.click(a, click, Direction.UP);
            assertEquals("minigamesarcade." + busy[i], lastMessage(a));
            assertEquals(2, count(a, ModItems.ARCADE_TOKEN));
            // Only the first four machines are checked for quits and unplayed rounds.
            if (i < 4) {
                // A paid round quit at once is refunded and counts nothing; one left unplayed counts once.
                b.connection.receive(new SessionNetworking.QuitPayload(SessionNetworking.REASON_MENU));
                SERVER.tick();
                assertEquals(0, ArcadeProgress.stat(b, ArcadeProgress.GAMES_PLAYED), blocks[i].toString());
                b.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 2));
                ExampleHost.click(b, click, Direction.UP);
                // Moving 20 blocks off and ticking ends the unplayed round, which then counts as
                // one game.
                b.setPos(b.getX() + 20, b.getY(), b.getZ());
                SERVER.tick();
                assertEquals(1, ArcadeProgress.stat(b, ArcadeProgress.GAMES_PLAYED), blocks[i].toString());
            }
        }
    }

    @Test
    void skeeBallRefusesThrowsFromPastTheLineOrHeldLongerThanTheBall() {
        ServerPlayer p = player("Fouler");
        BlockPos lane = place(p, ModBlocks.SKEE_BALL, new BlockPos(nextX, 63, -1));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, 1));
        // Skee-ball needs only this one token.
        ExampleHost.click(p, lane, Direction.UP);
        // Held longer than the ball has been in hand.
        p.connection.receive(new SkeeNetworking.ThrowPayload(lane, 5000, 0f));
        // Aimed straight while the player looks 60 degrees aside.
        p.setYRot(240);
        p.connection.receive(new SkeeNetworking.ThrowPayload(lane, 500, 0f));
        SERVER.tick();
        p.setYRot(180);
        // Neither throw counted.
        assertEquals(0, last(p, SkeeNetworking.StatePayload.TYPE).thrown());
        // Standing on the lane, past the line.
        p.setPos(p.getX(), p.getY(), lane.getZ() - 1.5);
        p.connection.receive(new SkeeNetworking.ThrowPayload(lane, 500, 0f));
        SERVER.tick();
        assertEquals("minigamesarcade.skee.behind_line", lastMessage(p));
        assertEquals(0, last(p, SkeeNetworking.StatePayload.TYPE).thrown());
        // No ball entity exists within 8 blocks of the lane.
        assertTrue(SERVER.overworld().getEntitiesOfClass(SkeeBallEntity.class, new AABB(lane).inflate(8)).isEmpty());
    }

    @Test
    void bowlingScoresStrikesSparesAndTheTenthFrame() {
        BowlingScore perfect = new BowlingScore();
        // Twelve strikes, ten frames plus two tenth-frame bonus balls, total 300.
        for (int i = 0; i < 12; i++) perfect.roll(10);
        assertTrue(perfect.over());
        assertEquals(300, perfect.total());
        assertEquals(12, perfect.strikes());
        BowlingScore spares = new BowlingScore();
        // Twenty-one fives: every frame is 5 + 5 plus the next 5, so 15 × 10 = 150, the last 5
        // being the tenth frame's bonus.
        for (int i = 0; i < 21; i++) spares.roll(5);
        assertTrue(spares.over());
        assertEquals(150, spares.total());
        BowlingScore open = new BowlingScore();
        // Nineteen rolls leave the tenth frame half played; the twentieth ends the game at 9 × 10
        // = 90.
        for (int i = 0; i < 19; i++) open.roll(i % 2 == 0 ? 9 : 0);
        assertFalse(open.over());
        open.roll(0);
        assertTrue(open.over());
        assertEquals(90, open.total());
        // A count over the pins still standing is cut to them.
        BowlingScore cut = new BowlingScore();
        cut.roll(6);
        cut.roll(9);
        // 9 is cut to the 4 pins left, making a spare of 10, so the next roll gets a fresh rack.
        assertEquals(10, cut.total());
        assertTrue(cut.freshRackNext());
    }
}
