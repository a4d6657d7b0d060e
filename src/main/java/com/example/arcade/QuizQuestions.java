package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.platform.ServerLifecycleEvents;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The Quiz Machine's question pool.  Questions live in data packs, in files like
 * {@code data/<ns>/quiz_questions/anything.json}:
 * <pre>{"questions": [
 *   {"question": "What is the capital of Sweden?", "answers": ["Stockholm", "Oslo", "Helsinki", "Copenhagen"]}
 * ]}</pre>
 * A file may add {@code "replace": true} to clear the questions loaded before it.
 *
 * <p>Questions are validated on load (a bad entry or file is logged and skipped, never a crash):
 * 2-4 distinct non-blank answers, with question and answer length capped.
 */
public final class QuizQuestions {

    /** The data-pack folder scanned for question files. */
    private static final String FOLDER = "quiz_questions";
    /** Max question length. */
    public static final int MAX_TEXT = 200;
    /** Max answer length. */
    public static final int MAX_ANSWER = 60;

    /** One validated question. */
    public record Question(String text, List<String> answers) {}

    /**
     * Swapped whole for an immutable copy on each load, so readers calling all() never see a
     * half-built list; volatile makes the new list visible to other threads.
     */
    private static volatile List<Question> questions = List.of();

    private QuizQuestions() {}

    public static void register() {
        // Loads once at start, then again after every reload that succeeded; a failed reload keeps
        // the previous pool.
        ServerLifecycleEvents.SERVER_STARTED.register((ServerLifecycleEvents.ServerStarted)
                server -> load(server.getResourceManager()));
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((ServerLifecycleEvents.EndDataPackReload)
                (server, resources, success) -> {
                    if (success) {
                        load(resources);
                    }
                });
    }

    /** The currently loaded questions. */
    public static List<Question> all() {
        return questions;
    }

    /** Rebuild the pool from every question file across all resource namespaces. */
    public static void load(ResourceManager resources) {
        List<Question> loaded = new ArrayList<>();
        Map<ResourceLocation, List<Resource>> found =
                resources.listResourceStacks(FOLDER, id -> id.getPath().endsWith(".json"));
        for (var e : found.entrySet()) {
            for (Resource resource : e.getValue()) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // Clears everything gathered so far, from earlier files and earlier packs in
                    // the same stack, so only later files add to the pool.
                    if (root.has("replace") && root.get("replace").getAsBoolean()) {
                        loaded.clear();
                    }
                    // A file with no "questions" array is skipped quietly, but a "replace" flag
                    // above it has already taken effect.
                    JsonArray list = root.getAsJsonArray("questions");
                    if (list == null) {
                        continue;
                    }
                    for (JsonElement el : list) {
                        Question q = parse(el);
                        if (q == null) {
                            MiniGamesArcade.LOGGER.warn(
                                    "Quiz Machine: skipped a question in {} ({})", e.getKey(), el);
                        } else {
                            loaded.add(q);
                        }
                    }
                } catch (Exception ex) {
                    MiniGamesArcade.LOGGER.warn(
                            "Quiz Machine: skipped {}: {}", e.getKey(), ex.getMessage());
                }
            }
        }
        // An empty result still replaces the pool, so a reload with no valid files leaves the
        // machine with no questions.
        questions = List.copyOf(loaded);
        MiniGamesArcade.LOGGER.info("Quiz Machine: loaded {} question(s)", loaded.size());
    }

    /** One question, or null if it fails validation (blank text, text over {@link #MAX_TEXT},
     *  fewer than 2 or more than 4 distinct answers, any answer over {@link #MAX_ANSWER}). */
    private static Question parse(JsonElement el) {
        if (!el.isJsonObject()) {
            return null;
        }
        JsonObject o = el.getAsJsonObject();
        if (!o.has("question") || !o.has("answers") || !o.get("answers").isJsonArray()) {
            return null;
        }
        // A non-string "question" throws here; that escapes to load's catch and skips the whole
        // file, not just this entry.
        String text = o.get("question").getAsString().trim();
        List<String> answers = new ArrayList<>();
        for (JsonElement a : o.getAsJsonArray("answers")) {
            String s = a.getAsString().trim();
            // Blank and duplicate answers are dropped before counting, so ["A","A","B"] gives 2
            // answers and is kept.
            if (!s.isEmpty() && !answers.contains(s)) {
                answers.add(s);
            }
        }
        if (text.isEmpty() || text.length() > MAX_TEXT
                || answers.size() < 2 || answers.size() > 4) {
            return null;
        }
        for (String s : answers) {
            if (s.length() > MAX_ANSWER) {
                return null;
            }
        }
        // Order is kept, so the first answer in the file stays first.
        return new Question(text, List.copyOf(answers));
    }
}
