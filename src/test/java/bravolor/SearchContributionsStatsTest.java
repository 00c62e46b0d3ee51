/*
 * Seeds users, entries and the admin and paid-user lists through EngineTest's SQL helpers, then
 * checks the read-side csEngine queries against results it can predict: search per viewer, a
 * user's contributions, reviewer and approval counts, rankings, samples, uploaded images and role
 * checks. Result sets are turned into lists of strings, so a whole outcome, order included, is
 * compared in one assertion.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Jobs 6 to 10: search, contributions, statistics, images and roles.
 */
class SearchContributionsStatsTest extends EngineTest {

    /**
     * Joins every column of each row with a bar, so a row of 7, ana and "o gato" becomes "7|ana|o
     * gato"; a SQL NULL after the first column appears as the text null.
     */
    private static List<String> rows(ResultSet rs) throws Exception {
        List<String> result = new ArrayList<>();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= columns; i++) {
                row.append('|').append(rs.getString(i));
            }
            result.add(row.toString());
        }
        rs.close();
        return result;
    }

    private void users() throws Exception {
        sql("INSERT INTO users VALUES ('ana', 'Ana', '30'), ('bia', 'Bia', '12'), ('caio', 'Caio', '40')");
    }

    @Test
    void searchFindsAcceptedEntriesByAWord() throws Exception {
        users();
        // caio is listed as a paid user, which changes which entries his searches return below.
        sql("INSERT INTO paidusers VALUES ('caio')");
        // Five entries: two accepted ones containing gato, one accepted paid one, one still
        // waiting, and one that lacks the word.
        int objects = entry("ana", "Objects", "0", 1, 0, "o gato come peixe");
        int edsex = entry("ana", "EdSex", "4", 1, 0, "um gato namora");
        int paid = entry("caio", "Objects", "0", 1, 1, "o gato dorme");
        entry("ana", "Objects", "0", 0, 0, "o gato espera");
        entry("ana", "Objects", "0", 1, 0, "o cachorro late");

        // As ana, the search returns only the accepted unpaid entries containing gato, in id
        // order. The second argument is an offset, so starting at 1 skips the first of the two.
        assertEquals(List.of(objects + "|ana|o gato come peixe", edsex + "|ana|um gato namora"),
                rows(engine.getSearch("gato", 0, 10)));
        assertEquals(List.of(edsex + "|ana|um gato namora"), rows(engine.getSearch("gato", 1, 10)));
        assertEquals(2, engine.getSearchCount("gato"));

        // As bia, the accepted EdSex entry is also left out; the roles test below expects bia to
        // count as a child.
        session.setAttribute("userid", "bia");
        assertEquals(List.of(objects + "|ana|o gato come peixe"), rows(engine.getSearch("gato", 0, 10)));

        // As caio, the accepted paid entry is returned too, so both his list and his count reach
        // 3.
        session.setAttribute("userid", "caio");
        assertEquals(3, rows(engine.getSearch("gato", 0, 10)).size());
        assertTrue(column(engine.getSearch("gato", 0, 10)).contains(paid + ""));
        assertEquals(3, engine.getSearchCount("gato"));

        // With no parameters the search string is empty and the page start 0; once set, both come
        // from search_string and page_start, the latter as a number.
        assertEquals("", engine.getSearchString());
        assertEquals(0, engine.getPageStart());
        request.setParameter("search_string", "gato");
        request.setParameter("page_start", "20");
        assertEquals("gato", engine.getSearchString());
        assertEquals(20, engine.getPageStart());
    }

    @Test
    void contributionsOfTheUserAndOfOthers() throws Exception {
        users();
        // ana has one waiting, one accepted and one rejected entry; bia has one waiting and one
        // accepted.
        int waiting = entry("ana", "Uses", "0", 0, 0, "a minha espera");
        int mine = entry("ana", "Uses", "0", 1, 0, "a minha aceita");
        entry("ana", "Uses", "0", -1, 0, "a minha recusada");
        entry("bia", "Uses", "0", 0, 0, "a dela espera");
        int hers = entry("bia", "Uses", "0", 1, 0, "a dela aceita");

        assertEquals("ana", engine.getContributer());
        // Both counts for ana are 2: the waiting and accepted entries count, the rejected one with
        // status -1 does not.
        assertEquals(2, engine.getContributionCount("ana"));
        assertEquals(2, engine.getNumEntered());
        // The list holds the same two entries in id order; an offset of 1 leaves only the accepted
        // one.
        assertEquals(List.of(waiting + "", mine + ""), column(engine.getContributions("ana", 0, 10)));
        assertEquals(List.of(mine + ""), column(engine.getContributions("ana", 1, 10)));
        // Without a contributer parameter getContributer falls back to the session userid; once
        // the parameter is set, it wins.
        request.setParameter("contributer", "bia");
        assertEquals("bia", engine.getContributer());
        assertEquals(1, engine.getContributionCount("bia"));
        assertEquals(1, engine.getNumEntered(connection, "bia"));
        assertEquals(List.of(hers + ""), column(engine.getContributions("bia", 0, 10)));

        // The int overload returns a map from userid to three counters rather than a result set;
        // keys come back as ana then bia, and each counter is 1 for both here.
        Map<String, int[]> totals = engine.getContributions(0);
        assertEquals(List.of("ana", "bia"), new ArrayList<>(totals.keySet()));
        assertEquals(List.of(1, 1, 1), List.of(totals.get("ana")[0], totals.get("ana")[1], totals.get("ana")[2]));
        assertEquals(List.of(1, 1, 1), List.of(totals.get("bia")[0], totals.get("bia")[1], totals.get("bia")[2]));

        assertEquals("bia", engine.getContributionAuthor(hers));
        request.setParameter("contribution_id", hers + "");
        assertEquals(hers, engine.getContributionId());
        // Deleting removes only that entry: of the five seeded rows, four remain.
        engine.deleteContribution(hers);
        assertEquals(0, count("entries", "id = ?", hers));
        assertEquals(4, count("entries", "1"));
    }

    @Test
    void contributionSentenceLinksEachWordToTheSearchPage() throws Exception {
        int id = entry("ana", "Uses", "0", 1, 0, "um gato  preto");
        String search = "<a href = \"" + HOST + "/search.jsp?search_string=";
        assertEquals(search + "um\">um</a> " + search + "gato\">gato</a> " + search + "preto\">preto</a> ",
                engine.getContributionSentence(id));

        answer("Cores", "1", "#00FF00", "correr");
        engine.doLearning();
        int colour = Integer.parseInt(column("SELECT id FROM entries WHERE activity = 'Cores'").get(0));
        assertEquals(search + "faz\">faz</a> " + search + "ter\">ter</a> " + search + "vontade\">vontade</a> "
                + search + "de\">de</a> " + search + "correr\">correr</a> ", engine.getContributionSentence(colour));

        int markup = entry("ana", "Uses", "0", 1, 0, "<b>gato</b> & ação");
        assertEquals(search + "%3Cb%3Egato%3C%2Fb%3E\">&lt;b&gt;gato&lt;/b&gt;</a> " + search + "%26\">&amp;</a> "
                + search + "a%C3%A7%C3%A3o\">ação</a> ", engine.getContributionSentence(markup));
    }

    @Test
    void reviewerAndUserCounts() throws Exception {
        users();
        // idle is an admin who reviews nothing, so it serves as the reviewer that getUserids must
        // leave out.
        sql("INSERT INTO admins VALUES ('rev'), ('rev2'), ('idle')");
        // The first five ids are ana's and get rev as reviewer; the sixth is bia's and gets rev2.
        // The waiting entry added afterwards has no reviewer.
        int[] ids = {
            entry("ana", "Uses", "0", 1, 0, "aceita"), entry("ana", "Uses", "0", -1, 0, "recusada"),
            entry("ana", "Uses", "0", 1, 1, "paga aceita"), entry("ana", "Uses", "0", -1, 1, "paga recusada"),
            entry("ana", "Tasks", "0", 1, 0, "tarefa"), entry("bia", "Uses", "0", 1, 0, "dela")};
        for (int i = 0; i < 5; i++) {
            sql("UPDATE entries SET reviewer = 'rev' WHERE id = ?", ids[i]);
        }
        sql("UPDATE entries SET reviewer = 'rev2' WHERE id = ?", ids[5]);
        entry("ana", "Uses", "0", 0, 0, "espera");

        // rev reviewed three unpaid entries, two of them accepted, and two paid ones, one of them
        // accepted; the plain and paid counts keep these apart.
        assertEquals(3, engine.getNumReviewed("rev"));
        assertEquals(2, engine.getNumReviewedAccepted("rev"));
        assertEquals(2, engine.getNumPaidReviewed("rev"));
        assertEquals(1, engine.getNumPaidReviewedAccepted("rev"));
        // The overloads with no argument use the userid in the session.
        session.setAttribute("userid", "rev2");
        assertEquals(1, engine.getNumReviewed());
        assertEquals(1, engine.getNumReviewedAccepted());
        assertEquals(0, engine.getNumPaidReviewed());
        assertEquals(0, engine.getNumPaidReviewedAccepted());
        // Only reviewers of Uses entries are listed, so idle is left out.
        assertEquals(List.of("rev", "rev2"), engine.getUserids("Uses"));

        // ana has three accepted entries, paid or not, one waiting and two rejected; these match
        // approved, under review and rejected.
        assertEquals(3, engine.getNumApproved("ana"));
        assertEquals(1, engine.getNumStarApproved("ana"));
        assertEquals(1, engine.getNumUnderReview("ana"));
        assertEquals(2, engine.getNumRejected("ana"));
        // Passing null as the second argument gives the same counts as the one-argument forms.
        assertEquals(3, engine.getNumApproved("ana", null));
        assertEquals(1, engine.getNumStarApproved("ana", null));
        assertEquals(1, engine.getNumUnderReview("ana", null));

        // Three rows in users; the expected 4 matches the accepted entries across all users, ana's
        // three plus bia's one.
        assertEquals(3, engine.getNumUsers());
        assertEquals(4, engine.getNumSentences());
        // The name comes from users by userid; an unknown userid gives an empty string.
        assertEquals("Bia", engine.getUser("bia"));
        assertEquals("", engine.getUser("ninguem"));
    }

    @Test
    void rankingsAndSamplesLeavePaidEntriesOut() throws Exception {
        users();
        // bia gets three accepted unpaid entries and caio three accepted paid ones; ana and caio
        // then add a few unpaid ones.
        for (int i = 0; i < 3; i++) {
            entry("bia", "Uses", "0", 1, 0, "dela " + i);
            entry("caio", "Uses", "0", 1, 1, "paga " + i);
        }
        entry("ana", "Uses", "0", 1, 0, "dela");
        entry("ana", "Saude", "0", 0, 0, "espera");
        entry("caio", "Uses", "0", 1, 0, "do caio");

        List<String> top = rows(engine.getTopContributers());
        // Each row is a count and a userid, highest first, over unpaid entries only: ana's 2
        // includes her waiting Saude entry, and caio's three paid entries are not counted.
        assertEquals(List.of("3|bia", "2|ana", "1|caio"), top);

        // Exactly five accepted unpaid entries exist, and the test expects five samples, each of
        // them one of those entries.
        List<String> samples = column(engine.getRandomSamples());
        assertEquals(5, samples.size());
        assertEquals(5, count("entries", "status = 1 AND paid = 0"));
        for (String id : samples) {
            assertEquals(1, count("entries", "id = ? AND status = 1 AND paid = 0", id));
        }
    }

    @Test
    void topDesafioRanksEntriesAcceptedInTheContest() throws Exception {
        users();
        for (int i = 0; i < 3; i++) {
            entry("bia", "Uses", "0", 1, 0, "dela " + i);
        }
        entry("ana", "Saude", "0", 1, 0, "saude");
        entry("ana", "Cores", "0", 1, 0, "cores");
        entry("ana", "Uses", "0", 1, 0, "usos");
        entry("ana", "Uses", "0", 1, 0, "usos 2");
        entry("caio", "Uses", "0", 0, 0, "espera");
        // Every entry so far is moved to one fixed past timestamp; the entries inserted after it
        // keep NOW().
        sql("UPDATE entries SET date = '2006-08-20 10:00:00'");
        entry("caio", "Uses", "0", 1, 0, "depois");
        for (int i = 0; i < 5; i++) {
            entry("bia", "Uses", "0", 1, 0, "depois " + i);
        }

        // Each row holds the user's name, four figures and a total last: ana's four and bia's
        // three entries from before the update count, while caio's waiting entry and every later
        // entry do not.
        assertEquals(List.of("Ana|2|1|2|2|4", "Bia|3|1|0|0|3"), rows(engine.getTopDesafio()));
    }

    @Test
    void uploadedImagesUnderReviewAndAccepted() throws Exception {
        entry("bia", "Uses", "0", 1, 0, "antes");
        // uploadedImage stores a waiting unpaid Images entry for the session user, with the file
        // name as its sentence.
        engine.uploadedImage("foto.gif");
        int id = Integer.parseInt(column("SELECT id FROM entries WHERE activity = 'Images'").get(0));
        assertEquals(List.of("ana|foto.gif|0|0"),
                column("SELECT CONCAT_WS('|', userid, sentence, status, paid) FROM entries WHERE id = ?", id));
        // The next name is one more than the id of the newest entry, here the image entry, with
        // .gif appended.
        assertEquals((id + 1) + ".gif", engine.getNextImageName());
        // While the entry waits, the image path points into images/uploads under the host; once
        // its status is 1, it points into images/objects.
        assertEquals("<img src=\"" + HOST + "/images/uploads/foto.gif\" width=200 alt=\".\" border=0>",
                engine.getImage(id));
        sql("UPDATE entries SET status = 1");
        assertEquals("<img src=\"" + HOST + "/images/objects/foto.gif\" width=200 alt=\".\" border=0>",
                engine.getImage(id));
    }

    @Test
    void roles() throws Exception {
        users();
        // ana is an admin and bia a paid admin; bia is also expected to count as a child.
        sql("INSERT INTO admins VALUES ('ana')");
        sql("INSERT INTO paidadmins VALUES ('bia')");
        assertTrue(engine.isAdmin());
        assertFalse(engine.isPaidAdmin());
        assertFalse(engine.isChild());
        // isAleatoria is true with no activity_type and with the unknown Nada, and false for a
        // real activity such as Cores.
        assertTrue(engine.isAleatoria());
        request.setParameter("activity_type", "Nada");
        assertTrue(engine.isAleatoria());

        session.setAttribute("userid", "bia");
        request.setParameter("activity_type", "Cores");
        assertFalse(engine.isAdmin());
        assertTrue(engine.isPaidAdmin());
        assertTrue(engine.isChild());
        assertFalse(engine.isAleatoria());
    }
}
