/*
 * Mutable public static fields shared across the application. Each starts non-null, so reads
 * before any assignment return empty strings, new objects or an empty list.
 */
package com.example.demo.utilities;

import java.util.ArrayList;
import java.util.List;

import com.example.demo.model.Client;
import com.example.demo.model.Litigant;
import com.example.demo.model.Lawsuit;

public class AppState {

    public static String operator = "";
    public static String userName = "";
    public static Client settings = new Client();
    /** قائمة المتقاضين. */
    public static List<Litigant> items = new ArrayList<>();
    public static Lawsuit records = new Lawsuit();
}
