package com.androidadvance.androidsurvey;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Collects the answers of one questionnaire (or of one list / edit-grid row) as key -> value pairs
 * and returns them as one flat JSON object, e.g. {"name":"Bob","rows":[{...},{...}]}.
 */
public class Answers {

    private final JsonObject answers = new JsonObject();

    /**
     * Hands back a new, empty store on each call, so the answers of one send or preview are never
     * carried into the next one.
     */
    public static Answers getInstance() {
        return new Answers();
    }

    /**
     * Stores the answer as a JSON string; a later answer under the same key replaces it.
     */
    public void put_answer(String key, String value) {
        answers.addProperty(key, value);
    }

    /**
     * Stores a nested JSON array, e.g. the rows of a list question.
     */
    public void put_answer_object(String key, JsonArray value) {
        answers.add(key, value);
    }

    public String get_json_object() {
        return answers.toString();
    }
}
