/*
 * The rules of ConflictChecker on a fresh database holding one client, and one lawsuit of that
 * client with an opposing party and opposing counsel.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.demo.utilities.DatabaseManager;

class ConflictCheckerTest {

    /**
     * Fixed national ids shared by the seeded client and opponent rows and by the checks that look
     * them up.
     */
    private static final String CLIENT_ID = "29001010101010";
    private static final String OPPONENT_ID = "28505050505050";

    @BeforeAll
    static void oneLawsuitWithOpposingSide() throws Exception {
        // The database is opened once for the class, so every test sees the same client 1 and
        // lawsuit 77/2023, with its opponent and its opposing counsel.
        FreshDatabase.open();
        FreshDatabase.exec(
                "INSERT INTO clients (id, name, national_id) VALUES (1, 'سعيد إبراهيم', '" + CLIENT_ID + "')",
                "INSERT INTO lawsuits (id, client_id, case_number, case_year) VALUES (1, 1, '77', 2023)",
                "INSERT INTO litigants (lawsuit_id, name, national_id) VALUES (1, 'أحمد محمود', '" + OPPONENT_ID + "')",
                "INSERT INTO opposing_counsel (lawsuit_id, name) VALUES (1, 'هشام فؤاد')");
    }

    @AfterAll
    static void done() {
        FreshDatabase.close();
    }

    @Test
    void newClientWithAnOpponentsNationalIdIsBlocked() throws Exception {
        // The spaces around the opponent's national id are trimmed before comparing, so it still
        // matches and blocks, and the message cites the case as number/year.
        ConflictChecker.ConflictResult r = ConflictChecker.check("اسم آخر", " " + OPPONENT_ID + " ");
        assertTrue(r.isBlocked());
        assertFalse(r.isClear());
        assertTrue(r.getMessage().contains("77/2023"), r.getMessage());
    }

    @Test
    void nameOnlyMatchesWarnWithoutBlocking() throws Exception {
        // Alef with hamza folded, and extra spaces, still match; the national id does not.
        ConflictChecker.ConflictResult opponent = ConflictChecker.check("احمد  محمود", "11111111111111");
        // A name match alone, with a different national id, only warns: the result is neither
        // blocked nor clear.
        assertFalse(opponent.isBlocked());
        assertFalse(opponent.isClear());
        // Opposing counsel is matched by name as well, and a null national id is accepted.
        ConflictChecker.ConflictResult counsel = ConflictChecker.check("هشام فؤاد", null);
        assertFalse(counsel.isBlocked());
        assertFalse(counsel.isClear());
        // An unknown name with an empty national id is clear.
        assertTrue(ConflictChecker.check("شخص جديد", "").isClear());
    }

    @Test
    void newOpponentIsCheckedAgainstClientsOnly() throws Exception {
        // The three-argument form checks a new opponent for lawsuit 1 against clients only:
        // reusing the client's national id blocks, while the existing opponent's own name and id
        // pass as clear.
        assertTrue(ConflictChecker.check("x", CLIENT_ID, 1).isBlocked());
        assertTrue(ConflictChecker.check("أحمد محمود", OPPONENT_ID, 1).isClear());
        // and a returning client is no conflict on the client side
        assertTrue(ConflictChecker.check("سعيد إبراهيم", CLIENT_ID).isClear());
    }

    @Test
    void logResultStoresAFailedCheckWithDefaults() throws Exception {
        // Only the result code is given, and every other input is null or blank, so the stored row
        // shows the defaults.
        ConflictChecker.logResult(null, "  ", null, "CHECK_ERROR", null, null);
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM conflict_checks WHERE result = 'CHECK_ERROR'")) {
            assertTrue(rs.next());
            // The name is stored as an empty string, absent values stay NULL, details default to
            // empty, the actor defaults to "system", and checked_at is set to a positive time.
            assertEquals("", rs.getString("searched_name"));
            assertNull(rs.getString("searched_national_id"));
            assertNull(rs.getObject("lawsuit_id"));
            assertEquals("", rs.getString("details"));
            assertEquals("system", rs.getString("actor"));
            assertTrue(rs.getLong("checked_at") > 0);
        }
    }
}
