/*
 * Stores an accepted Locations entry whose fields are a word and a place, then asks
 * getFormGeneralization for a question about it. A word with a WordNet hypernym yields a question
 * plus hidden inputs for the answer; a word WordNet lacks yields a fixed message.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 4: a WordNet generalization of an accepted location's word, asked of the same place.
 */
class GeneralizationTest extends EngineTest {

    private void acceptedLocation(String word, String place) throws Exception {
        // The word is put in rooms and also in an entry with status 1 and paid 0, that is,
        // accepted and unpaid.
        sql("INSERT INTO rooms VALUES (0, ?)", word);
        entry("bia", "Locations", "0", 1, 0, "Você geralmente encontra um(a) " + word, word, place);
    }

    @Test
    void asksWhetherTheHypernymIsFoundInThePlace() throws Exception {
        acceptedLocation("bedroom", "house");
        String form = engine.getFormGeneralization();
        assertTrue(form.contains("Todos os tipos de  <font color=#009900 size=+1>room</font>"
                + " (uma generalização de 'bedroom') são encontrados normalmente em "
                + "<font color=#009900 size=+1>house</font>?"), form);
        // The hidden inputs carry the hypernym as text0, the place as text1, the original word as
        // text3 and 0 as text4.
        for (String hidden : new String[] {"activity_type\" value=\"Generalização", "text0\" value=\"room",
                "text1\" value=\"house", "text3\" value=\"bedroom", "text4\" value=\"0"}) {
            assertTrue(form.contains("<input type=\"hidden\" name=\"" + hidden + "\">"), hidden);
        }
    }

    @Test
    void aWordThatWordNetDoesNotKnowGivesNothingToGeneralize() throws Exception {
        acceptedLocation("quartinho", "casa");
        assertEquals("Não há nada para generalizar.", engine.getFormGeneralization());
    }
}
