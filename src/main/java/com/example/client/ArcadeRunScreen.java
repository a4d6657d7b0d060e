package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.ArcadeNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The base of the cabinet screens: the run handshake with the server. A game asks for a run with
 * {@link #requestRun}; the server answers with a {@code RunStartedPayload} (routed to
 * {@link #onRunStarted}) that carries the run's token; the game ends with {@link #submitScore},
 * which echoes the token; a run still live when the screen closes is forfeited. Scoreboard
 * refreshes after a submission arrive at {@link #onServerScores}.
 * Does not pause singleplayer: the server times the run.
 */
public abstract class ArcadeRunScreen extends CompatScreen {
    /**
     * Stored immutable so equals against payload positions keeps working.
     */
    protected final BlockPos pos;
    /** The game id asked for with requestRun and not yet answered, or null. */
    @Nullable
    private String pendingGame;
    /** The live run: its game id (null when none), token and whether it is free (Creative). */
    @Nullable
    protected String runGame;
    protected long runToken;
    protected boolean runFree;

    protected ArcadeRunScreen(Component title, BlockPos pos) {
        super(title);
        this.pos = pos.immutable();
    }

    /** Asks the server for a run of {@code game} (an ArcadeGame id); it pays the token, or refuses. */
    protected void requestRun(String game) {
        // Recorded before sending so the answer can be matched. A new request replaces an older
        // pending one.
        pendingGame = game;
        ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(pos, game));
    }

    /**
     * The server's answer to a run request. A granted run for this cabinet and the game asked for is
     * taken (true) and {@link #runStarted} starts play; anything else returns false, and the caller
     * forfeits a granted run that was not taken. A refusal goes to {@link #runRefused}.
     */
    public boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload) {
        // Answers for another cabinet or a game not pending change nothing here.
        if (!payload.pos().equals(pos) || !payload.game().equals(pendingGame)) {
            return false;
        }
        // Cleared on grant and refusal alike, so a repeated answer falls into the mismatch branch.
        pendingGame = null;
        if (!payload.ok()) {
            runRefused(payload.status());
            return false;
        }
        // A second grant while a run is live is not taken; the caller forfeits it.
        if (runGame != null) {
            return false;
        }
        runGame = payload.game();
        runToken = payload.token();
        runFree = payload.status() == ArcadeNetworking.START_FREE;
        runStarted(runGame, runFree);
        return true;
    }

    /** A run was granted: start playing {@code game}. */
    protected abstract void runStarted(String game, boolean free);

    /** The run was refused ({@code ArcadeNetworking.START_NO_FUNDS}, {@code START_INVALID},
     *  {@code START_COOLDOWN}). Nothing by default. */
    protected void runRefused(int status) {
    }

    /** Ends the live run with the score play earned; the token goes back to the server with it. */
    protected void submitScore(int score) {
        // Does nothing without a live run, so a second call sends nothing.
        if (runGame == null) return;
        ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(pos, runGame, score, runToken));
        // Cleared after sending so removed() does not also forfeit a submitted run.
        runGame = null;
    }

    /** Gives the live run up without a score. */
    protected void forfeitRun() {
        if (runGame == null) return;
        // Not sent while disconnecting: the server drops the session itself then.
        if (minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(pos, runToken));
        }
        // Cleared even when nothing was sent, so the run is never given up twice.
        runGame = null;
    }

    /** The scoreboard after a submission (rank, payout, jackpot). Nothing by default. */
    public void onServerScores(ArcadeNetworking.ScoresPayload payload) {
    }

    /** Closing with a live run forfeits it. */
    @Override
    public void removed() {
        // A submitted or forfeited run has already cleared runGame, so this only acts on a live
        // run.
        forfeitRun();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
