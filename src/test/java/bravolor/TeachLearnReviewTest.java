/*
 * Drives the write side of csEngine through the request parameters a page would post. Prompt
 * tables are seeded so every teach form has something to show, answers go through doLearning, and
 * review decisions go through entry and check parameters to the trigger methods, which set
 * statuses and fill knowledge tables. Each result is read back from the database with plain SQL,
 * not through the engine. The last test gives csQueryUtil a connection string that cannot connect.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1, 2, 3, 5 and 14: teach forms, learning, remarks, review, and the connection.
 */
class TeachLearnReviewTest extends EngineTest {

    /**
     * Start of every free-text field, so a form that contains it asks the user to type something.
     */
    private static final String TEXT_INPUT = "<input type=\"text\" name=\"";

    /**
     * Writes a hidden input exactly as the engine does, name before value, so a test can find it
     * with contains.
     */
    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    /**
     * One row in each prompt table, so every random pick has one possible result and the forms and
     * getRandom methods become predictable.
     */
    private void prompts() throws Exception {
        sql("INSERT INTO rooms VALUES (0, 'quarto')");
        sql("INSERT INTO objects VALUES (0, 'cadeira')");
        sql("INSERT INTO phrases VALUES (0, 'varrer o chão')");
        sql("INSERT INTO saude_acao VALUES (0, 'varrer o chão')");
        sql("INSERT INTO people_retro VALUES (0, 'estão com fome')");
        sql("INSERT INTO saude_qualidade VALUES (0, 'calmo')");
        sql("INSERT INTO saude_objeto VALUES (0, 'termômetro')");
        sql("INSERT INTO doenca_sint VALUES (0, 'febre')");
        // Two-column rows: the random cause and the random consequence both come from this single
        // row.
        sql("INSERT INTO causa_conseq_sex VALUES (0, 'beijar', 'namorar')");
        sql("INSERT INTO doenca_ven VALUES (0, 'sífilis')");
        sql("INSERT INTO tema_sexual VALUES (0, 'afeto')");
        sql("INSERT INTO prob_prov VALUES (0, 'gravidez', 'conversar')");
    }

    @Test
    void everyActivityHasAFormWithItsPrompt() throws Exception {
        prompts();
        // Each pair is an activity as the page names it and a prompt its form must contain; an
        // empty prompt only requires the form to exist.
        String[][] activities = {
            {"Coisas", "quarto"}, {"Sentenças", "cadeira"}, {"Usos", "cadeira"}, {"Pessoas", ""},
            {"Problemas", "varrer o chão"}, {"Ajuda", "estão com fome"}, {"Localização", ""},
            {"Analogia", "varrer o chão"}, {"Saúde", ""}, {"Cores", ""}, {"Sexualidade", ""},
            {"Classificação", "cadeira"}};
        for (String[] activity : activities) {
            String form = engine.getForm(activity[0]);
            // Every form starts with the activity_type and form_number hidden inputs, in that
            // order.
            assertTrue(form.startsWith(hidden("activity_type", activity[0]) + "\n"
                    + "<input type=\"hidden\" name=\"form_number\" value=\""), form);
            assertTrue(form.contains(TEXT_INPUT), form);
            assertTrue(form.contains(activity[1]), form);
            assertTrue(csEngine.isValidActivity(activity[0]));
        }
        String location = engine.getForm("Localização");
        // The Localização form may show either the room or the object, so either prompt is
        // accepted.
        assertTrue(location.contains("quarto") || location.contains("cadeira"), location);
        // Tarefas is not a teach activity here, and getForm answers with the plain text Error.
        assertEquals("Error", engine.getForm("Tarefas"));

        assertEquals("quarto", engine.getRandomRoom());
        assertEquals("calmo", engine.getRandomSaudeQualidade());
        assertEquals("varrer o chão", engine.getRandomSaudeAcao());
        assertEquals("termômetro", engine.getRandomSaudeObjeto());
        assertEquals("febre", engine.getRandomSaudeDoenca());
        assertEquals("beijar", engine.getRandomCausaSex());
        assertEquals("namorar", engine.getRandomConseqSex());
        // The disease comes back with "ter " put in front of it.
        assertEquals("ter sífilis", engine.getRandomDoencaSex());
        assertEquals("afeto", engine.getTemaSex());
        assertEquals("conversar", engine.getProvidenciaSex());
    }

    @Test
    void sexualidadeForm5AsksForTheCauseOfTheConsequenceShown() throws Exception {
        prompts();
        String form = "";
        // Sexualidade picks its form at random, so the loop draws until form 5 appears and gives
        // up after 5000 tries; the asserts then fail on the last form drawn.
        for (int i = 0; i < 5000 && !form.contains(hidden("form_number", "5")); i++) {
            form = engine.getForm("Sexualidade");
        }
        // Form 5 shows the consequence as hidden text1 and asks for the cause in text0.
        assertTrue(form.contains("Uma consequência de " + TEXT_INPUT + "text0\""), form);
        assertTrue(form.contains(hidden("text1", "namorar")), form);
    }

    @Test
    void activityTypeFallsBackToAValidOne() {
        // With no parameter, or with an invalid one such as Tarefas, the engine still picks a
        // valid activity.
        assertTrue(csEngine.isValidActivity(engine.getActivityType()));
        assertTrue(csEngine.isValidActivity(engine.getRandomActivityType()));
        request.setParameter("activity_type", "Tarefas");
        assertTrue(csEngine.isValidActivity(engine.getActivityType()));
        assertTrue(csEngine.isValidActivity(engine.getPossiblyRandomActivityType()));
        request.setParameter("activity_type", "Saúde");
        // A valid activity in the parameter is returned as given.
        assertEquals("Saúde", engine.getActivityType());
        assertEquals("Fale sobre doenças, tratamentos e cuidados", csEngine.getActivityDescription("Saúde"));
        for (String activity : csEngine.getActivities()) {
            assertTrue(csEngine.isValidActivity(activity), activity);
        }
    }

    @Test
    void learningStoresTheSentenceAndItsFields() throws Exception {
        answer("Localização", "0", "Uma Cama.", "Quarto");
        engine.doLearning();
        List<String> entry = column("SELECT CONCAT_WS('|', userid, sentence, status, activity, form, paid)"
                + " FROM entries");
        // The answers are lower-cased, the trailing period is dropped, and they fill the form's
        // sentence pattern; the row stores the internal name Locations, status 0 and paid 0.
        assertEquals(List.of("ana|Você geralmente encontra um(a) uma cama em um(a) quarto|0|Locations|0|0"), entry);
        // The fields are stored in the same cleaned form, ordered by index, with sense -1 and paid
        // 0.
        assertEquals(List.of("0|uma cama|-1|0", "1|quarto|-1|0"), column(
                "SELECT CONCAT_WS('|', field_index, field_text, sense, paid) FROM fieldtext"
                + " WHERE entry_id = (SELECT id FROM entries) ORDER BY field_index"));

        // A colour value carrying markup: the stored sentence puts it in a table cell attribute
        // with quotes and angle brackets turned into HTML entities.
        answer("Cores", "2", "#00ff00\"><b>x</b>", "mar");
        engine.doLearning();
        assertEquals(List.of("<table width='30' cellspacing='1' bgcolor='#000000' align='left'><tr><td bgcolor="
                + "'#00ff00&quot;&gt;&lt;b&gt;x&lt;/b&gt;'>&nbsp; </td></tr></table> lembra um(a) mar"),
                column("SELECT sentence FROM entries WHERE activity = 'Cores'"));
    }

    @Test
    void aPaidUsersOneFieldEntryIsMarkedPaid() throws Exception {
        // With ana in paidusers, both the entry and its single field are stored with paid 1.
        sql("INSERT INTO paidusers VALUES ('ana')");
        answer("Saúde", "0", "Repousar");
        engine.doLearning();
        // Saúde is stored as Saude, and the answer is lower-cased into the sentence.
        assertEquals(List.of("Para cuidar de alguém doente em casa deve-se repousar|Saude|1"),
                column("SELECT CONCAT_WS('|', sentence, activity, paid) FROM entries"));
        assertEquals(List.of("repousar|1"), column("SELECT CONCAT_WS('|', field_text, paid) FROM fieldtext"));
    }

    @Test
    void anEmptyFieldStoresNothing() throws Exception {
        // A blank second field stops the whole Usos entry, and the unknown activity Nada stores
        // nothing either, so both tables stay empty.
        answer("Usos", "0", "cadeira", "  ");
        engine.doLearning();
        answer("Nada", "0", "cadeira", "sentar");
        engine.doLearning();
        assertEquals(0, count("entries", "1"));
        assertEquals(0, count("fieldtext", "1"));
    }

    @Test
    void makesSenseRecordsTheRemark() throws Exception {
        request.setParameter("activity_type", "Coisas");
        // Double quotes in the remark are stored as single quotes, beside the userid and the
        // activity_type parameter.
        engine.handleMakesense("isso não faz \"sentido\"");
        assertEquals(List.of("ana|Coisas|isso não faz 'sentido'"),
                column("SELECT CONCAT_WS('|', userid, activity, remark) FROM makesense"));
    }

    @Test
    void reviewListsWhatWaitsUnpaidAndPaid() throws Exception {
        // Two waiting unpaid entries of different activities, one accepted entry and one waiting
        // paid entry.
        int uses = entry("bia", "Uses", "0", 0, 0, "Um(a) cadeira é usado(a) para sentar", "cadeira", "sentar");
        entry("bia", "Uses", "0", 1, 0, "aceita");
        int saude = entry("bia", "Saude", "0", 0, 0, "saude");
        int paid = entry("caio", "Uses", "0", 0, 1, "paga");

        // Only waiting entries count; unpaid and paid ones are counted apart, and the Activity
        // forms narrow the count to one activity.
        assertEquals(2, engine.getUncommittedCount());
        assertEquals(1, engine.getPaidUncommittedCount());
        assertEquals(1, engine.getUncommittedCountActivity("Uses"));
        assertEquals(1, engine.getPaidUncommittedCountActivity("Uses"));
        assertEquals(0, engine.getPaidUncommittedCountActivity("Saude"));
        // Lists come in id order, and the first argument skips that many rows.
        assertEquals(List.of(uses + "", saude + ""), column(engine.getUncommitted(0, 10)));
        assertEquals(List.of(saude + ""), column(engine.getUncommitted(1, 10)));
        assertEquals(List.of(paid + ""), column(engine.getPaidUncommitted(0, 10)));
        assertEquals(List.of(uses + ""), column(engine.getUncommittedActivity(0, 10, "Uses")));
        assertEquals(List.of(paid + ""), column(engine.getPaidUncommittedActivity(0, 10, "Uses")));
    }

    @Test
    void acceptingWithLearningFillsTheKnowledgeTables() throws Exception {
        int saude = entry("bia", "Saude", "0", 0, 0, "Para cuidar ... deve-se repousar", "repousar");
        int sex = entry("bia", "EdSex", "5", 0, 0, "Uma consequência de beijar é namorar", "beijar", "namorar");
        int uses = entry("bia", "Uses", "0", 0, 0, "Um(a) cadeira é usado(a) para sentar", "cadeira", "sentar");
        // Each entry is marked with entry<id> set to 1 and check<id> set to TRUE, the per-id
        // parameters the trigger methods read.
        for (int id : new int[] {saude, sex, uses}) {
            request.setParameter("entry" + id, "1");
            request.setParameter("check" + id, "TRUE");
        }
        // Each call handles only waiting entries of the activity it names, from offset 0, at most
        // 10.
        engine.triggerUpdatesActivity(0, 10, "Saude");
        engine.triggerUpdatesActivity(0, 10, "EdSex");
        engine.triggerUpdatesActivity(0, 10, "Uses");

        // Accepted fields land in per-activity tables: the Saude answer in saude_0 and saude_acao,
        // the EdSex pair in causa_conseq_sex, and the Uses pair in uses, with its verb phrase also
        // in phrases.
        assertEquals(List.of("repousar"), column("SELECT text0 FROM saude_0"));
        assertEquals(List.of("repousar"), column("SELECT name FROM saude_acao"));
        assertEquals(List.of("beijar|namorar"), column("SELECT CONCAT_WS('|', causa, consequencia) FROM causa_conseq_sex"));
        assertEquals(List.of("cadeira|sentar"), column("SELECT CONCAT_WS('|', obj, vp) FROM uses"));
        assertEquals(List.of("sentar"), column("SELECT phrase FROM phrases"));
        // All three become accepted with the session user as reviewer; nothing goes to paid, since
        // these entries are unpaid.
        assertEquals(3, count("entries", "status = 1 AND reviewer = 'ana'"));
        assertEquals(0, count("paid", "1"));
    }

    @Test
    void acceptingWithoutLearningAndRejectingLearnNothing() throws Exception {
        sql("INSERT INTO paidusers VALUES ('caio')");
        // Three waiting paid entries: one marked 1, one marked -1 with its check set, and one left
        // unmarked.
        int accepted = entry("caio", "Uses", "0", 0, 1, "Um(a) mesa é usado(a) para comer", "mesa", "comer");
        int rejected = entry("caio", "Uses", "0", 0, 1, "Um(a) bola é usado(a) para chutar", "bola", "chutar");
        int unmarked = entry("caio", "Uses", "0", 0, 1, "Um(a) copo é usado(a) para beber", "copo", "beber");
        request.setParameter("entry" + accepted, "1");
        request.setParameter("entry" + rejected, "-1");
        request.setParameter("check" + rejected, "TRUE");
        // The unpaid trigger leaves these paid entries alone, so all three are still waiting.
        engine.triggerUpdatesActivity(0, 10, "Uses");
        assertEquals(3, count("entries", "status = 0"));

        // The paid trigger accepts the entry marked 1 and rejects the one marked -1, both with ana
        // as reviewer; the unmarked entry keeps status 0 and no reviewer.
        engine.triggerPaidUpdatesActivity(0, 10, "Uses");
        // Only the accepted pair is copied into uses, and phrases stays empty in this case.
        assertEquals(List.of("mesa|comer"), column("SELECT CONCAT_WS('|', obj, vp) FROM uses"));
        assertEquals(0, count("phrases", "1"));
        assertEquals(List.of("1|ana", "-1|ana", "0|"),
                column("SELECT CONCAT_WS('|', status, IFNULL(reviewer, '')) FROM entries ORDER BY id"));
        // The paid table records the author and the table name for the newest uses row.
        assertEquals(List.of("caio|uses"), column("SELECT CONCAT_WS('|', userid, table_name) FROM paid"
                + " WHERE row_id = (SELECT MAX(id) FROM uses)"));
        assertEquals(unmarked, Integer.parseInt(column("SELECT id FROM entries WHERE status = 0").get(0)));
    }

    @Test
    void reviewedImagesAreMovedOrDeleted(@TempDir Path dir) throws Exception {
        Path uploads = Files.createDirectory(dir.resolve("uploads"));
        Path objects = Files.createDirectory(dir.resolve("objects"));
        // The engine reads the upload and accepted-image directories from these session
        // attributes.
        session.setAttribute("imageUploadFilePath", uploads.toString());
        session.setAttribute("imageRoot", objects.toString());
        // Two uploaded files, named as the Images entries' sentences below.
        Files.writeString(uploads.resolve("1.gif"), "GIF89a");
        Files.writeString(uploads.resolve("2.gif"), "GIF89a");
        request.setParameter("entry" + entry("bia", "Images", "0", 0, 0, "1.gif"), "1");
        request.setParameter("entry" + entry("bia", "Images", "0", 0, 0, "2.gif"), "-1");

        engine.triggerUpdatesActivity(0, 10, "Images");

        // Accepting moves the file from uploads into objects; rejecting deletes it, so it ends up
        // in neither directory.
        assertTrue(new File(objects.toFile(), "1.gif").exists());
        assertFalse(new File(uploads.toFile(), "1.gif").exists());
        assertFalse(new File(uploads.toFile(), "2.gif").exists());
        assertFalse(new File(objects.toFile(), "2.gif").exists());
        assertEquals(List.of("1", "-1"), column("SELECT status FROM entries ORDER BY id"));
    }

    @Test
    void aConnectionStringThatCannotConnectGivesNull() {
        session.setAttribute("connectionString", "jdbc:mysql://127.0.0.1:1/taticas");
        // A failed connection yields null rather than an exception.
        assertNull(new csQueryUtil(request, response).makeDatabaseConnection());
    }
}
