/*
 * Entry point that hands its arguments straight to HelloApplication.main.
 */
package com.example.demo;

public class Launcher {

    public static void main(String[] args) {
        HelloApplication.main(args);
    }
}
