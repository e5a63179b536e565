package com.landania.firefly.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T toBean(String json, Class<T> clz) {
        return GSON.fromJson(json, clz);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(String json, Class<T> clz) {
        // TypeToken keeps the element type, so items are built as clz instances instead of generic
        // maps.
        return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, clz).getType());
    }
}
