package com.example.arcade;

import com.example.network.ArcadeNetworking;
import com.example.network.SessionNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one "leave my session" entry for the block-anchored games: routes a quit to whichever
 * manager holds the player's live session, and refunds unplayed rounds.
 */
public final class ArcadeSessions {
    private ArcadeSessions() {}

    /**
     * Ends the player's live session, if any. A player holds at most one, so the first manager
     * that knows the player ends it. Returns true when a session was ended.
     */
    public static boolean quit(ServerPlayer player, int reason) {
        // reason: SessionNetworking.REASON_SNEAK / REASON_MENU / REASON_FAILSAFE.
        boolean ended = SkeeBallManager.quit(player)
                || HoopManager.quit(player)
                || WhackManager.quit(player)
                || BowlingManager.quit(player)
                || AirHockeyManager.quit(player);
        // The || chain above short-circuits, so the managers after the first one that ends a
        // session are never asked.
        if (ended) {
            String key = switch (reason) {
                case SessionNetworking.REASON_SNEAK -> "minigamesarcade.session.left_sneak";
                case SessionNetworking.REASON_MENU -> "minigamesarcade.session.left_menu";
                // Any other reason code, including an unknown one, gets the failsafe message.
                default -> "minigamesarcade.session.left_failsafe";
            };
            // The true flag shows the message over the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.YELLOW), true);
        }
        return ended;
    }

    /**
     * Gives back the tokens of a round that was paid and never played. MachineOwners decides how
     * many come back (the marked-up price when the last charge matches). Returns that number.
     */
    public static int refund(ServerPlayer player, int baseTokens) {
        int back = ArcadeNetworking.refundTokens(player, baseTokens);
        // Nothing is said when no tokens come back, and 0 is still returned.
        if (back > 0) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.session.refunded", back)
                    .withStyle(ChatFormatting.GRAY));
        }
        return back;
    }
}
