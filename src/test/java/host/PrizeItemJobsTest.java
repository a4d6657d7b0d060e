package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.block.decor.GumballMachineBlock;
import com.example.entity.BumperCarEntity;
import com.example.entity.SeatEntity;
import com.example.item.GumballItem;
import com.example.network.GumballNetworking;
import com.example.prize.BouncyBallEntity;
import com.example.prize.ChatteringTeethEntity;
import com.example.prize.EnderEightBallItem;
import com.example.prize.ModPrizes;
import com.example.prize.MysteryBoxItem;
import com.example.prize.PetRockItem;
import com.example.prize.RubberDuckEntity;
import com.example.prize.SlinkyEntity;
import com.example.prize.StickyHandEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Item and decor jobs: gumballs, bumper cars, the ball pit, decor and stools, plushes, prizes and novelties. */
class PrizeItemJobsTest {

    /**
     * One server and overworld serve every test, so each test builds its floor at its own x, 20
     * apart, and the 9x9 floors never overlap.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    private static final ServerLevel LEVEL = SERVER.overworld();

    /** A 9x9 floor around x,z at y 63 and a player on it two blocks south of x,z, looking north. */
    private static ServerPlayer setUp(String name, int x, int z, Block floor) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                LEVEL.setBlockAndUpdate(new BlockPos(x + dx, 63, z + dz), floor.defaultBlockState());
            }
        }
        // The player joins standing on the floor (its top is y 64), at z + 2.
        ServerPlayer player = ExampleHost.join(SERVER, name, new BlockPos(x, 64, z + 2));
        // A yaw of 180 faces north, toward negative z.
        player.setYRot(180);
        return player;
    }

    /** A right click with the stack on the face of the block at pos, hitting at the point. */
    private static InteractionResult click(ServerPlayer player, ItemStack held, BlockPos pos, Direction face, Vec3 at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit result is built by hand, so pos and face choose the block that is clicked and
        // the point is where on it the click lands.
        return player.gameMode.useItemOn(player, LEVEL, held, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }

    private static InteractionResult click(ServerPlayer player, ItemStack held, BlockPos pos) {
        return click(player, held, pos, Direction.SOUTH, Vec3.atCenterOf(pos));
    }

    /** The player places the item on the block below pos. */
    private static void place(ServerPlayer player, ItemLike item, BlockPos pos) {
        // A click on the top face of the block below puts the new block at pos. The stack is
        // fresh, so the player's inventory is left as it was.
        click(player, new ItemStack(item), pos.below(), Direction.UP, Vec3.atCenterOf(pos.below()));
    }

    /** Right-click in the air with the stack. */
    private static InteractionResult use(ServerPlayer player, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player.gameMode.useItem(player, LEVEL, held, InteractionHand.MAIN_HAND);
    }

    private static void tick(int n) {
        for (int i = 0; i < n; i++) SERVER.tick();
    }

    private static int count(ServerPlayer player, ItemLike item) {
        return player.getInventory().countItem(item.asItem());
    }

    private static boolean saw(ServerPlayer player, String text) {
        return player.shownMessages.stream().anyMatch(m -> m.message().getString().contains(text));
    }

    private static String lastSeen(ServerPlayer player) {
        // This needs at least one shown message; on an empty list it throws.
        return player.shownMessages.get(player.shownMessages.size() - 1).message().getString();
    }

    private static boolean done(ServerPlayer player, String advancement) {
        return player.getAdvancements().getOrStartProgress(SERVER.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("minigamesarcade", advancement))).isDone();
    }

    /** Turns the player's look from the point to the target. */
    private static void lookAt(ServerPlayer player, Vec3 from, Vec3 at) {
        // Pitch is -asin(y) and yaw is atan2(-x, z). For example, the direction (0, 0, -1) gives
        // pitch 0 and yaw 180, which is north, and a straight-down direction gives pitch 90.
        Vec3 d = at.subtract(from).normalize();
        player.setXRot((float) Math.toDegrees(-Math.asin(d.y)));
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
    }

    private static <T extends Entity> List<T> near(Class<T> type, ServerPlayer player) {
        // This searches 12 blocks around the player, well short of the next test's area 20 blocks
        // away.
        return LEVEL.getEntitiesOfClass(type, player.getBoundingBox().inflate(12));
    }

    @Test
    void gumballMachineTakesATokenAndTheGumballBlowsABubble() {
        ServerPlayer player = setUp("Chewer", 0, 0, Blocks.STONE);
        BlockPos machine = new BlockPos(0, 64, 0);
        place(player, ModDecor.GUMBALL_MACHINE, machine);
        click(player, new ItemStack(Items.STICK), machine);
        assertTrue(saw(player, "minigamesarcade.decor.gumball.insert"));
        // The stack holds two tokens so that one is left after the machine takes one.
        click(player, new ItemStack(ModItems.ARCADE_TOKEN, 2), machine);
        assertEquals(1, count(player, ModItems.ARCADE_TOKEN));
        // TURN is 1 while the knob turns and goes back to 0 once the gumball is handed out.
        assertEquals(1, LEVEL.getBlockState(machine).getValue(GumballMachineBlock.TURN));
        // A token pushed while the knob turns is not taken.
        click(player, player.getMainHandItem(), machine);
        assertEquals(1, count(player, ModItems.ARCADE_TOKEN));
        ItemStack gumball = ItemStack.EMPTY;
        // The loop waits at most 80 ticks and stops on the first tick a gumball is in the
        // inventory.
        for (int t = 0; t < 80 && gumball.isEmpty(); t++) {
            tick(1);
            gumball = player.getInventory().items.stream().filter(s -> s.getItem() instanceof GumballItem)
                    .findFirst().orElse(ItemStack.EMPTY);
        }
        assertFalse(gumball.isEmpty(), "the gumball reached the buyer");
        assertEquals(0, LEVEL.getBlockState(machine).getValue(GumballMachineBlock.TURN));

        // Chewing it: the colour's effect and a bubble in its colour.
        use(player, gumball.copy());
        tick(40);
        assertFalse(player.getActiveEffects().isEmpty());
        // The payload is matched by equality on the player's id and the gumball's colour.
        assertTrue(player.connection.sentPayloads(GumballNetworking.BubblePayload.TYPE).contains(
                new GumballNetworking.BubblePayload(player.getId(), ((GumballItem) gumball.getItem()).rgb())));
    }

    @Test
    void bumperCarsTakeATokenAndCountBumpsBetweenDrivers() {
        ServerPlayer red = setUp("Red", 20, 0, ModBlocks.BUMPER_FLOOR);
        // Blue joins as this JVM's client, so the client's key mappings below drive Blue's car.
        // Red joins as a server player only.
        ServerPlayer blue = ExampleHost.joinClient(SERVER, "Blue", new BlockPos(22, 64, 2));
        blue.setYRot(90); // Blue's car faces Red's, to the west
        place(red, ModItems.BUMPER_CAR, new BlockPos(18, 64, 0));
        place(blue, ModItems.BUMPER_CAR, new BlockPos(22, 64, 0));
        assertEquals(0, count(red, ModItems.BUMPER_CAR));
        // Both cars are found around Red and told apart by x: Red's car is at 18 and Blue's at 22.
        BumperCarEntity redCar = near(BumperCarEntity.class, red).stream().filter(c -> c.getX() < 20).findFirst().get();
        BumperCarEntity blueCar = near(BumperCarEntity.class, red).stream().filter(c -> c.getX() > 20).findFirst().get();

        // No token, no ride.
        assertEquals(InteractionResult.CONSUME, red.interactOn(redCar, InteractionHand.MAIN_HAND));
        assertFalse(red.isPassenger());
        assertTrue(saw(red, "minigamesarcade.bumper_car.need"));

        red.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, 2));
        blue.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, 1));
        red.interactOn(redCar, InteractionHand.MAIN_HAND);
        blue.interactOn(blueCar, InteractionHand.MAIN_HAND);
        assertTrue(red.getVehicle() == redCar && blue.getVehicle() == blueCar);
        // Red had 2 tokens and Blue had 1. Each ride takes one, so 1 is left between them.
        assertEquals(1, count(red, ModItems.ARCADE_TOKEN) + count(blue, ModItems.ARCADE_TOKEN));
        tick(1);
        assertTrue(redCar.powered());

        // Blue, this JVM's client, drives into Red with the forward key held: the car stops at Red's and rebounds, a
        // bump for both.
        KeyMapping up = Minecraft.getInstance().options.keyUp, back = Minecraft.getInstance().options.keyDown;
        // The cars stop short of overlapping, so a gap of up to 0.12 counts as touching.
        BooleanSupplier touching = () -> blueCar.getBoundingBox().inflate(0.12).intersects(redCar.getBoundingBox());
        assertTrue(holdUntil(up, touching));
        // In these messages the last bracketed number is the bump count, so ", 1]" means one bump.
        assertTrue(tickUntil(() -> lastSeen(red).endsWith(", 1]") && lastSeen(blue).endsWith(", 1]")),
                lastSeen(red) + " " + lastSeen(blue));
        assertTrue(lastSeen(red).matches("minigamesarcade\\.bumper_car\\.time\\[\\d+, 1\\]"), lastSeen(red));
        assertTrue(lastSeen(blue).matches("minigamesarcade\\.bumper_car\\.time\\[\\d+, 1\\]"), lastSeen(blue));
        // A rebound here means Blue's car ended more than a block east of Red's and is out of
        // touching range.
        assertTrue(blueCar.getX() > redCar.getX() + 1.0 && !touching.getAsBoolean(), "Blue's car stopped and rebounded");
        // Backing off clear and driving in again is another bump for both.
        double away = blueCar.getX();
        assertTrue(holdUntil(back, () -> blueCar.getX() > away + 1.0));
        assertTrue(holdUntil(up, touching));
        assertTrue(tickUntil(() -> lastSeen(red).endsWith(", 2]") && lastSeen(blue).endsWith(", 2]")),
                lastSeen(red) + " " + lastSeen(blue));
    }

    /** Holds the key down until done holds, within 100 ticks; whether it came. */
    private static boolean holdUntil(KeyMapping key, BooleanSupplier done) {
        key.setDown(true);
        boolean came = tickUntil(done);
        // The key is let go so that no later tick or hold keeps driving.
        key.setDown(false);
        return came;
    }

    /** Ticks the server and this JVM's client until done holds, within 100 ticks; whether it came. */
    private static boolean tickUntil(BooleanSupplier done) {
        // Unlike tick(), this ticks the client as well, which key input needs. The condition is
        // checked again afterwards, so a success on the last tick still counts.
        for (int t = 0; t < 100 && !done.getAsBoolean(); t++) ExampleHost.tick(SERVER, 1);
        return done.getAsBoolean();
    }

    /** The client moves the player a little back and forth for n ticks. */
    private static void wriggle(ServerPlayer player, int n) {
        for (int t = 0; t < n; t++) {
            // The step alternates between +0.05 and -0.05, so the player moves every tick but ends
            // where it started after an even count.
            Vec3 step = new Vec3(t % 2 == 0 ? 0.05 : -0.05, 0, 0);
            player.setDeltaMovement(step);
            player.move(MoverType.PLAYER, step);
            tick(1);
        }
    }

    @Test
    void rummagingInTheBallPitFindsTicketsNowAndThen() {
        ServerPlayer player = setUp("Diver", 40, 0, Blocks.STONE);
        // The ball pit is placed at the player's spawn block, so the player stands inside it.
        LEVEL.setBlockAndUpdate(new BlockPos(40, 64, 2), ModBlocks.BALL_PIT.defaultBlockState());
        // The limit is 400 rounds of 50 ticks, checked between rounds, so a find is reported
        // within 50 ticks of happening.
        for (int t = 0; t < 400 && count(player, ModItems.PRIZE_TICKET) == 0; t++) wriggle(player, 50);
        int found = count(player, ModItems.PRIZE_TICKET);
        // A single find gives between 1 and 3 tickets.
        assertTrue(found >= 1 && found <= 3, "found " + found);
        assertTrue(saw(player, "minigamesarcade.ball_pit.found[" + found + "]"));
        assertTrue(done(player, "ball_pit"));
        // Five minutes before the next find.
        wriggle(player, 3000);
        assertEquals(found, count(player, ModItems.PRIZE_TICKET));
    }

    @Test
    void decorPlacementsCountFamiliesAndAStoolSeatsThePlayer() {
        ServerPlayer player = setUp("Decorator", 60, 0, Blocks.STONE);
        Block[] decor = {ModDecor.CARPET_BLOCKS[0], ModDecor.CARPETS[1], ModDecor.NEON_TUBES[0],
                ModDecor.PRESENTS[0], ModDecor.WALL_PANELS[0], ModDecor.MARQUEE_BLOCK, ModDecor.TICKET_PILE,
                ModDecor.CHECKER_TILE, ModDecor.PRIZE_SHELF, ModDecor.ARCADE_STOOL};
        for (int i = 0; i < decor.length; i++) {
            // Five per row: x runs 56 to 60 and rows sit at z -2 and 0. For example, i = 7 goes to
            // (58, 64, 0).
            BlockPos at = new BlockPos(56 + i % 5, 64, -2 + i / 5 * 2);
            place(player, decor[i], at);
            assertEquals(decor[i], LEVEL.getBlockState(at).getBlock());
            // The advancement must still be open after each of the first nine placements and done
            // right after the tenth.
            assertEquals(i == decor.length - 1, done(player, "decorator"), "after " + (i + 1));
        }
        // A stool seats whoever clicks it first.
        BlockPos stool = new BlockPos(60, 64, 0);
        place(player, ModDecor.ARCADE_STOOL, stool);
        assertEquals(InteractionResult.SUCCESS, click(player, ItemStack.EMPTY, stool));
        SeatEntity seat = (SeatEntity) player.getVehicle();
        ServerPlayer other = ExampleHost.join(SERVER, "Stander", new BlockPos(61, 64, 2));
        // The second player is refused while the seat is taken, and the first rider keeps it.
        assertEquals(InteractionResult.CONSUME, click(other, ItemStack.EMPTY, stool));
        tick(5);
        assertEquals(seat, player.getVehicle());
        player.stopRiding();
        tick(1);
        // The seat entity goes away within a tick of its rider getting off.
        assertTrue(seat.isRemoved());
    }

    @Test
    void plushesArePlacedSqueezedAndWorn() {
        ServerPlayer player = setUp("Cuddler", 80, 0, Blocks.STONE);
        BlockPos at = new BlockPos(80, 64, 0);
        place(player, ModBlocks.SLIME_PLUSH, at);
        assertEquals(ModBlocks.SLIME_PLUSH, LEVEL.getBlockState(at).getBlock());
        assertEquals(0, count(player, ModBlocks.SLIME_PLUSH));
        // A squeeze with a block in hand squeaks and places nothing.
        assertEquals(InteractionResult.SUCCESS, click(player, new ItemStack(ModDecor.TICKET_PILE), at));
        // Nothing was placed, so the block stack still holds one.
        assertEquals(1, player.getMainHandItem().getCount());
        ModBlocks.PLUSHIES.forEach(plush ->
                assertEquals(EquipmentSlot.HEAD, Equipable.get(new ItemStack(plush)).getEquipmentSlot()));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModBlocks.CREEPER_PLUSH));
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(ModBlocks.CREEPER_PLUSH.asItem()));
    }

    @Test
    void toysFlungOrSetDownComeBackAsItems() {
        ServerPlayer player = setUp("Toybox", 100, 0, Blocks.STONE);
        // The sticky hand grabs the tickets lying ahead and reels them in.
        LEVEL.addFreshEntity(new ItemEntity(LEVEL, 100.85, 64, -1.5, new ItemStack(ModItems.PRIZE_TICKET, 3)));
        // The aim runs from the hand's launch point, not the eyes, to just above the tickets lying
        // at (100.85, 64, -1.5).
        lookAt(player, StickyHandEntity.handPos(player, 1), new Vec3(100.85, 64.15, -1.5));
        use(player, new ItemStack(ModPrizes.STICKY_HAND));
        assertTrue(player.getCooldowns().isOnCooldown(ModPrizes.STICKY_HAND));
        tick(40);
        assertEquals(3, count(player, ModItems.PRIZE_TICKET));
        assertTrue(done(player, "thwap"));
        // The cooldown lasts while the hand is out and ends within 40 ticks, once it is back.
        assertFalse(player.getCooldowns().isOnCooldown(ModPrizes.STICKY_HAND));

        // The slinky walks two steps down northwards, then comes back to its owner.
        player.setYRot(180);
        player.setXRot(0);
        // A stone column two blocks high, with a single stone one block north of it, makes two
        // steps down to the floor.
        for (BlockPos p : List.of(new BlockPos(100, 64, 0), new BlockPos(100, 65, 0), new BlockPos(100, 64, -1))) {
            LEVEL.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
        }
        // The slinky starts on top of the column at y 66. It is on the lower stone (y 65) after 20
        // ticks and on the floor (y 64) after 30.
        click(player, new ItemStack(ModPrizes.SLINKY), new BlockPos(100, 65, 0), Direction.UP, new Vec3(100.5, 66, 0.5));
        SlinkyEntity slinky = near(SlinkyEntity.class, player).get(0);
        tick(20);
        assertEquals(65.0, slinky.getY(), 1e-6);
        tick(10);
        assertEquals(64.0, slinky.getY(), 1e-6);
        tick(60);
        assertTrue(slinky.isRemoved());
        assertEquals(1, count(player, ModPrizes.SLINKY));

        // Aimed at the sky, a toy is not set down.
        player.setXRot(-90);
        use(player, new ItemStack(ModPrizes.RUBBER_DUCK));
        assertEquals(1, player.getMainHandItem().getCount());

        // A rubber duck is set down where the player looks, squeaks when clicked and pops off as an item when hit.
        lookAt(player, player.getEyePosition(), new Vec3(100.5, 64, -2.5));
        use(player, new ItemStack(ModPrizes.RUBBER_DUCK));
        assertTrue(player.getMainHandItem().isEmpty());
        RubberDuckEntity duck = near(RubberDuckEntity.class, player).get(0);
        assertTrue(player.interactOn(duck, InteractionHand.MAIN_HAND).consumesAction());
        player.attack(duck);
        assertTrue(duck.isRemoved());
        assertTrue(near(ItemEntity.class, player).stream().anyMatch(e -> e.getItem().is(ModPrizes.RUBBER_DUCK)));

        // Wound-up chattering teeth hop about until they run down; a click winds them again.
        use(player, new ItemStack(ModPrizes.CHATTERING_TEETH));
        ChatteringTeethEntity teeth = near(ChatteringTeethEntity.class, player).get(0);
        Vec3 start = teeth.position();
        tick(ChatteringTeethEntity.WIND_TICKS + 20);
        assertTrue(teeth.position().distanceTo(start) > 0.1);
        assertTrue(player.interactOn(teeth, InteractionHand.MAIN_HAND).consumesAction());

        // The bouncy ball is thrown at the floor, bounces and lands as the item again.
        player.setXRot(90);
        // Two balls are in the stack and one is thrown. A pitch of 90 aims straight down.
        use(player, new ItemStack(ModPrizes.BOUNCY_BALL, 2));
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(1, near(BouncyBallEntity.class, player).size());
        tick(420);
        assertTrue(near(BouncyBallEntity.class, player).isEmpty());
        // On the ground, or already picked up again.
        assertEquals(2, count(player, ModPrizes.BOUNCY_BALL) + LEVEL.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(64)).stream().filter(e -> e.getItem().is(ModPrizes.BOUNCY_BALL)).count());
    }

    @Test
    void heldPrizesPlayOutTheirUse() {
        ServerPlayer player = setUp("Holder", 120, 0, Blocks.STONE);
        // Half a minute on the kazoo is a solo; letting go rests it.
        use(player, new ItemStack(ModPrizes.KAZOO));
        // 600 ticks is 30 seconds at 20 ticks a second. The solo is only awarded on the tick after
        // that.
        tick(600);
        assertFalse(done(player, "kazoo_solo"));
        tick(1);
        assertTrue(done(player, "kazoo_solo"));
        player.releaseUsingItem();
        assertTrue(player.getCooldowns().isOnCooldown(ModPrizes.KAZOO));

        // The eight ball is shaken, then answers.
        use(player, new ItemStack(ModPrizes.ENDER_EIGHT_BALL));
        tick(EnderEightBallItem.SHAKE_TICKS + 1);
        // Exactly one reveal is sent once the shake is over.
        assertEquals(1, player.connection.sentPayloads(EnderEightBallItem.RevealPayload.TYPE).size());
        assertTrue(done(player, "signs_point_to_yes"));
        assertTrue(player.getCooldowns().isOnCooldown(ModPrizes.ENDER_EIGHT_BALL));

        // The snow globe is shaken and rests; it is never used up.
        use(player, new ItemStack(ModPrizes.SNOW_GLOBE));
        tick(21);
        assertTrue(player.getCooldowns().isOnCooldown(ModPrizes.SNOW_GLOBE));
        assertEquals(1, count(player, ModPrizes.SNOW_GLOBE));

        // The lollipop is licked down to the stick, a bite of food each lick.
        player.getFoodData().setFoodLevel(0);
        use(player, new ItemStack(ModPrizes.JUMBO_LOLLIPOP));
        tick(24 * 16 + 1);
        assertTrue(player.getMainHandItem().is(Items.STICK));
        assertEquals(20, player.getFoodData().getFoodLevel());
        assertTrue(done(player, "down_to_the_stick"));

        // A fortune cookie leaves a fortune paper (and tickets or crumbs); reading the paper shows the fortune.
        use(player, new ItemStack(ModPrizes.FORTUNE_COOKIE));
        tick(40);
        assertTrue(done(player, "fortune_favours"));
        // This is a prefix, so any of the fortune keys matches.
        assertTrue(saw(player, "item.minigamesarcade.fortune_cookie."));
        ItemStack paper = player.getInventory().items.stream().filter(i -> i.is(ModPrizes.FORTUNE_PAPER)).findFirst().get();
        use(player, paper);
        // The fortune is shown between typographic quotes, U+201C and U+201D.
        assertEquals("\u201c" + paper.get(ModPrizes.FORTUNE).text().getString() + "\u201d", lastSeen(player));
    }

    @Test
    void clickPrizesActAtOnce() {
        ServerPlayer player = setUp("Clicker", 140, 0, Blocks.STONE);
        // The friend stands five blocks north of the player, in front of its northward look.
        ServerPlayer friend = ExampleHost.join(SERVER, "Friend", new BlockPos(140, 64, -3));
        // The rubber chicken honks and rests a moment; the golden one now and then knocks a ticket out of what it hits.
        use(player, new ItemStack(ModPrizes.RUBBER_CHICKEN));
        assertTrue(player.getCooldowns().isOnCooldown(ModPrizes.RUBBER_CHICKEN));
        Villager villager = EntityType.VILLAGER.create(LEVEL);
        villager.moveTo(141.5, 64, 2.5, 0, 0);
        LEVEL.addFreshEntity(villager);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModPrizes.GOLDEN_RUBBER_CHICKEN));
        // The loop allows up to 40 hits and stops at the first item that drops. Health is reset
        // before each hit so the villager survives them all, and 20 ticks pass between hits.
        for (int hit = 0; hit < 40 && near(ItemEntity.class, player).isEmpty(); hit++) {
            villager.setHealth(20);
            player.attack(villager);
            tick(20);
        }
        assertTrue(near(ItemEntity.class, player).stream().anyMatch(e -> e.getItem().is(ModItems.PRIZE_TICKET)));
        // The villager is removed so that it plays no part in the steps that follow.
        villager.discard();

        // The mystery box opens box by box down to a prize.
        use(player, new ItemStack(ModPrizes.MYSTERY_BOX));
        assertTrue(player.getMainHandItem().is(ModPrizes.MYSTERY_BOX_SMALLER));
        use(player, player.getMainHandItem());
        assertTrue(player.getMainHandItem().is(ModPrizes.MYSTERY_BOX_TINY));
        use(player, player.getMainHandItem());
        assertFalse(player.getMainHandItem().isEmpty() || player.getMainHandItem().getItem() instanceof MysteryBoxItem);
        assertTrue(saw(player, "item.minigamesarcade.mystery_box.prize"));

        // The foam finger cheers the player it points at, or else its holder.
        lookAt(player, player.getEyePosition(), friend.getEyePosition());
        use(player, new ItemStack(ModPrizes.FOAM_FINGER));
        assertTrue(saw(friend, "item.minigamesarcade.foam_finger.cheered") && saw(player, "foam_finger.cheer["));
        // A yaw of 0 faces south, away from the friend, so the finger points at nobody. The 40
        // ticks before the next use let its rest pass.
        player.setYRot(0);
        player.setXRot(0);
        tick(40);
        use(player, player.getMainHandItem());
        assertTrue(saw(player, "item.minigamesarcade.foam_finger.self"));

        // A pet rock gets its name in the pocket, is petted in hand, and keeps its name once set down.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModPrizes.PET_ROCK));
        // The name is given on a tick in the inventory, so one tick has to pass first.
        tick(1);
        String name = player.getMainHandItem().getHoverName().getString();
        assertTrue(List.of(PetRockItem.NAMES).contains(name));
        use(player, player.getMainHandItem());
        assertTrue(lastSeen(player).equals("item.minigamesarcade.pet_rock.petted[" + name + "]"));
        BlockPos rock = new BlockPos(141, 64, 0);
        click(player, player.getMainHandItem(), rock.below(), Direction.UP, Vec3.atCenterOf(rock.below()));
        // The messages are cleared so the check below sees only the reply from the placed rock.
        player.shownMessages.clear();
        click(player, ItemStack.EMPTY, rock);
        assertEquals("item.minigamesarcade.pet_rock.petted[" + name + "]", lastSeen(player));
        // Sneaking turns the click into a mood report instead of petting. It is turned off again
        // straight after.
        player.setShiftKeyDown(true);
        click(player, ItemStack.EMPTY, rock);
        player.setShiftKeyDown(false);
        assertTrue(lastSeen(player).startsWith("item.minigamesarcade.pet_rock.feeling[item.minigamesarcade.pet_rock.mood."));

        // A lava lamp stands and glows.
        place(player, ModPrizes.LAVA_LAMPS[0], new BlockPos(139, 64, 0));
        assertEquals(12, LEVEL.getBlockState(new BlockPos(139, 64, 0)).getLightEmission());
    }

    @Test
    void wornHeadNoveltiesActOnTheirWearer() {
        ServerPlayer player = setUp("Wearer", 160, 0, Blocks.STONE);
        assertEquals(EquipmentSlot.HEAD, Equipable.get(new ItemStack(ModPrizes.GROUCHO_GLASSES)).getEquipmentSlot());
        // A beanie slows the fall.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModPrizes.PROPELLER_BEANIE));
        // Starting high up and already falling at 0.5 per tick lets the beanie act within one
        // tick.
        player.teleportTo(160.5, 80, 2.5);
        player.setDeltaMovement(0, -0.5, 0);
        tick(1);
        assertTrue(player.hasEffect(MobEffects.SLOW_FALLING));
        // Groucho glasses offend villagers who see them.
        player.teleportTo(160.5, 64, 2.5);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModPrizes.GROUCHO_GLASSES));
        Villager villager = EntityType.VILLAGER.create(LEVEL);
        // The villager stands four blocks north of the player with yaw 0, facing south toward the
        // player. The loop below waits up to 400 ticks for it to react.
        villager.moveTo(160.5, 64, -1.5, 0, 0);
        LEVEL.addFreshEntity(villager);
        for (int i = 0; i < 400 && villager.getUnhappyCounter() == 0; i++) tick(1);
        assertTrue(villager.getUnhappyCounter() > 0);
    }
}
