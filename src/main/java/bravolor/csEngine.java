package bravolor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.didion.jwnl.JWNL;
import net.didion.jwnl.JWNLException;
import net.didion.jwnl.data.IndexWord;
import net.didion.jwnl.data.POS;
import net.didion.jwnl.data.PointerType;
import net.didion.jwnl.data.Synset;
import net.didion.jwnl.dictionary.Dictionary;

/**
 * Has methods to get FormHtml, the raw html input fields,  with random values.
 */
public class csEngine {

    
    /*
     * The path to the wordnet xml config file, from the jwnl.properties setting.
     */
    private static final String propFile 
            = System.getProperty("jwnl.properties", "/home/omics/jwnl/file_properties.xml");
    
    /*
     * User's current session.
     */
    private HttpSession session;
    
    /*
     * The connection to the database.
     */
    private Connection connection;
    
    /*
     * The request from the user.
     */
    private HttpServletRequest request;
    
    /*
     * This class represents a statement, as might be found in the database.
     */
    private class csStatement {
        /**
         * Row id from the statements table; getRandomStatement sets 0 for its built-in default,
         * and getStatement leaves it at 0 when the id matches no row.
         */
        public int id;
        /**
         * Object text from the obj column; it stays null when getStatement finds no matching row.
         */
        public String obj;
        public String prop;

        /**
         * Wraps obj in the highlight font tags through hl; a null obj is concatenated as the
         * literal text null between the tags.
         */
        public String getHLObj() {
            return hl(obj);
        }

        /**
         * Same wrapping as getHLObj, applied to the prop column text.
         */
        public String getHLProp() {
            return hl(prop);
        }
    }

    /**
     * Filled by getRandomLocation and read by getFormGeneralization, which sends every field back
     * to the browser as a hidden input.
     */
    private class csLocation {
        /*
         * This class represents the location of an object.
         */
        public String obj;
        /**
         * Text of field index 1 of the same entry whose field 0 supplied original.
         */
        public String location;
        /**
         * The stored word that was looked up in WordNet; obj is derived from it.
         */
        public String original;
        /**
         * The zero-based sense number read from fieldtext, kept as a string because
         * getHiddenBinding takes strings; getSense is called with this number plus one.
         */
        public String originalsense;
    }

    /*
     * init method
     */
    public csEngine(HttpSession s, HttpServletRequest r, Connection c) {
        // Keeps references only; every database method uses this connection, getArgs and
        // doLearning read this request, and getUserid reads the userid attribute of this session,
        // so an instance serves one request.
        session = s;
        request = r;
        connection = c;
    }

    /**
     * getRandomHeaderSentence returns one of these with equal probability.
     */
    private static String[] headerSentences = {
        "Você é um pesquisador? Faça o download do Open Mind Common Sense hoje!",
        "Pense no Open Mind como uma criança pequena, aprendendo de todos na Web.",
        "O Open Mind será usado para fazer computadores mais inteligentes e amigáveis.",
        "Por favor, conte aos seus amigos sobre nós!"
    };
    /*
     * Prompts are randomly selected from this list. The names to
     * denote how frequently or often should be grep-able in the java code.
     */
    static String[] degrees = {
        "quase nunca",
        "raramente",
        "as vezes",
        "geralmente não",
        "pode ou não pode",
        "pode",
        "frequentemente",
        "muito frequentemente",
        "quase sempre",
        "geralmente"
    };

    /*
     * Like a distribution over activities...
     */
    private static int[] activitiesDistribution = {
        14, 8, 8, 13, 8, 13, 13, 13, 10
    };
    /**
     * Display names, in the same order as activitiesDistribution, so getRandomActivity can return
     * activities[i] for the bucket i it lands in; the weights add up to exactly 100. Every name
     * here is also a key in activityDescription, which lets isValidActivity accept it.
     */
    private static String[] activities = {
        "Classificação", "Coisas", "Sentenças", "Usos",
        "Localização", "Pessoas", "Analogia", "Problemas",
        "Ajuda"
    };

    /*
     * Like a distribution over themes...
     */
    private static int[] themeDistribution1 = {
        50, 30, 20
    };
    /**
     * Display names of the themes; themeDistribution1 gives them weights 50, 30 and 20, adding up
     * to 100, in the same order. getThemes1 hands out this array.
     */
    private static String[] themes1 = {
        "Sexualidade", "Saúde", "Cores"
    };

    /**
     * Weights for themes2, in the same order, adding up to 100.
     */
    private static int[] themeDistribution2 = {
        50, 50
    };
    /**
     * A two-theme list returned by getThemes2.
     */
    private static String[] themes2 = {
        "Saúde", "Cores"
    };
    /**
     * Storage labels of the themes in the order of themes1: Sexualidade is stored as EdSex, Saúde
     * as Saude and Cores as Cores, which are the strings the doLearning methods pass to
     * insertEntry and triggerCommitUpdate compares.
     */
    private static String[] labelRevisionThemes = {
        "EdSex", "Saude", "Cores"
    };

    /*
     * The names of all possible activities.
     */
    private static String[] labelRevisionActivities = {
        "Taxonomy", "Objects", "Statements", "Uses",
        "Locations", "People", "Paraphrase", "Problems",
        "Help"
    };

    /*
     * User sees these descriptions when doing an activity.
     */
    static private HashMap<String, String> activityDescription
            = new HashMap<String, String>();

    static {
        // Keys are the display names that getForm and doLearning compare against; isValidActivity
        // is a containsKey test on this map, so an activity without an entry here is treated as
        // unknown and getActivityType replaces it with a random one.
        activityDescription.put("Classificação",
                "Fale sobre os tipos das coisas de seu dia-a-dia "
                + "<img src=\"/omcs/images/novo.gif\">");
        activityDescription.put("Coisas",
                "Conte-nos as coisas que você encontra em seu dia-a-dia");
        activityDescription.put("Sentenças",
                "Descreva as coisas que você encontra no seu dia-a-dia");
        activityDescription.put("Usos",
                "Descreva como objetos são usados");
        activityDescription.put("Localização",
                "Descreva onde as coisas são tipicamente encontradas");
        activityDescription.put("Pessoas",
                "Descreva as atividade que as pessoas realizam no seu dia-a-dia "
                + "(por exemplo, Pessoas comem comida quando estão com fome)");
        activityDescription.put("Analogia",
                "Descreva outros modos de dizer a mesma coisa");
        activityDescription.put("Problemas",
                "Descreva problemas que alguém pode encontrar durante a realização de uma tarefa");
        activityDescription.put("Ajuda",
                "Descreva como ajudar pessoas");

        // The theme names share the map with the activities, so isValidActivity accepts them too
        // and getThemeDescription reads the same map as getActivityDescription.
        activityDescription.put("Sexualidade",
                "Fale sobre temas relacionados à educação sexual <img src=\"/omcs/images/novo.gif\">");
        activityDescription.put("Saúde",
                "Fale sobre doenças, tratamentos e cuidados");
        activityDescription.put("Cores",
                "Fale a cor que você lembra quando você vê algum objeto");
    }

    /*
     * Initialize the WordNet library from its config file.
     */
    static {
        // Runs once when the class loads. A missing or unreadable config file is only printed, so
        // the class still loads; later WordNet calls then fail inside their own try blocks, where
        // getNumSenses returns 0, getSynsets returns null and getRandomLocation returns null.
        try {
            JWNL.initialize(new FileInputStream(propFile));
        } catch (JWNLException e) {
            System.err.println("Error: cannot use JWNL library");
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            System.err.println("Error: cannot find '" + propFile + "'");
            e.printStackTrace();
        }
    }

    /*
     * Just a random number generator.
     */
    private static Random generator = new Random();

    /*
     * Used by cleanQuotes()
     */
    static private char[] quotechars = {'\'', '"', '`'};

    /*
     * Fields will be highlighted with the text  below before and after.
     */
    private static String beginHighlight = "<font color=#009900 size=+1>";
    /**
     * hl puts beginHighlight before and this tag after an item, so the two must stay a matching
     * open and close pair.
     */
    private static String endHighlight = "</font>";

// object / properties
// objects
    public String getFormObjects() {
        // Object prompt: a random room is shown and the user names a thing found in it.
        String text = "";

        // Comes from the rooms table, or the fixed fallback when the query yields nothing.
        String room = getRandomRoom();

        text = "Uma coisa que você pode encontrar em um(a) "
                + hl(room) + " é um(a) "
                + getFillin("text1");

        // The room travels back as hidden text0, so doLearningObjects reads room as args[0] and
        // the typed object as args[1], in the same way it reads the two typed values of a form
        // with two blanks.
        text += getHiddenBinding("text0", room);

        // Form number 0 is fixed; doLearningObjects does not branch on it.
        return getCompleteForm(text, "Coisas", 0);
    }

    public void doLearningObjects() {
        // Reads text0 and text1 after getArgs lowercases and trims them; a missing parameter
        // becomes an empty string.
        String[] args = getArgs(2);
        // Any blank field ends the submission without storing anything and without a message.
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // The stored sentence is built from the cleaned arguments and carries no highlight tags,
        // unlike the prompt.
        text = "Uma coisa que você pode encontrar em um(a) "
                + args[0] + " é um(a) "
                + args[1];

        // Objects is the storage label that triggerCommitUpdate later maps to updateObjects, which
        // reads fields[0] as the room and fields[1] as the object.
        insertEntry(text, "Objects", getFormNumber(), args);
    }

// statements
    public String getFormStatements() {
        // The same object is shown highlighted and sent back plain, because hidden values must not
        // carry the font tags.
        String object = getRandomObject();
        String hlobject = hl(object);

        // degcode is an index into degrees and doubles as the form number, which is how
        // doLearningStatements recovers the wording.
        int degcode = 0;

        // One time in three the prompt is negative: degcode is 0 or 1, each with probability 1/6.
        // Otherwise degcode is 6 plus nextInt(4), so each of 6 to 9 also has probability 1/6.
        // Indices 2 to 5 are never drawn here; for example, type 2 with nextInt(4) returning 3
        // gives degcode 9.
        int type = generator.nextInt(3);
        if (type == 0) {
            // negatives
            degcode = generator.nextInt(2);
        } else {
            // positives
            degcode = 6 + generator.nextInt(4);
        }

        // The user completes what the object is wanted for; the degree word is shown highlighted.
        String text = "Você " + hl(degrees[degcode]) + " quer um(a) " + hlobject
                + " para " + getFillin("text1");

        // Hidden text0 holds the object, so args[0] is the object and args[1] the typed purpose.
        text += getHiddenBinding("text0", object);

        // Sending degcode as form_number is what lets doLearningStatements rebuild the same degree
        // word.
        return getCompleteForm(text, "Sentenças", degcode);
    }

    public void doLearningStatements() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // The form number must parse as an integer from 0 to 9; a non-numeric value throws
        // NumberFormatException and an index outside degrees throws
        // ArrayIndexOutOfBoundsException, both before insertEntry runs.
        int degcode = Integer.parseInt(getFormNumber());

        // Rebuilds the sentence with the plain degree word and no highlight tags.
        text = "Você " + degrees[degcode] + " quer um(a) " + args[0]
                + " para " + args[1];

        // updateStatements stores these fields with a fixed desire of 0.5, whatever degree word
        // was chosen.
        insertEntry(text, "Statements", getFormNumber(), args);
    }

// problems
    public String getFormProblems() {
        // getRandomPhrase flips a coin between the phrases table and saude_acao, so the prompt may
        // show either kind of phrase.
        String phrase = getRandomPhrase();

        // The phrase is shown and the user types a problem into text1.
        String text = "Quando se tenta " + hl(phrase) + ", um problema encontrado pode ser "
                + getFillin("text1");
        text += getHiddenBinding("text0", phrase);

        return getCompleteForm(text, "Problemas", 0);
    }

    public void doLearningProblems() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // Parsing here makes a non-numeric form_number throw before anything is stored; the number
        // takes no other part in building this sentence.
        int form_number = Integer.parseInt(getFormNumber());
        text = "Quando se tenta " + args[0] + ", um problema encontrado pode ser "
                + args[1];

        insertEntry(text, "Problems", getFormNumber(), args);
    }

// help
    public String getFormHelp() {
        // The help prompt draws vp1 values from people_retro, which updatePeople fills from
        // accepted People entries.
        String phrase = getRandomHelpPhrase();

        // The user types a way to help into text1, after the highlighted situation.
        String text = "Quando pessoas " + hl(phrase) + ", uma forma de ajudar é "
                + getFillin("text1");
        text += getHiddenBinding("text0", phrase);

        return getCompleteForm(text, "Ajuda", 0);
    }

    public void doLearningHelp() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // As in doLearningProblems, parsing makes a non-numeric form_number throw before any
        // insert.
        int form_number = Integer.parseInt(getFormNumber());
        text = "Quando pessoas " + args[0] + ", uma forma de ajudar é "
                + args[1];

        // updateHelp writes both fields to the help table and, when learning, adds args[1] to
        // phrases.
        insertEntry(text, "Help", getFormNumber(), args);
    }

// uses
    public String getFormUses() {
        // Uses prompt: a random object, and the user types what it is used for.
        String object = getRandomObject();
        String hlobject = hl(object);

        String text = "Um(a) " + hlobject + " é usado(a) para "
                + getFillin("text1");
        text += getHiddenBinding("text0", object);

        return getCompleteForm(text, "Usos", 0);
    }

    public void doLearningUses() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // The object is args[0] and the typed use args[1], the same order getUseId checks as obj
        // and vp.
        text = "Um(a) " + args[0] + " é usado(a) para " + args[1];

        insertEntry(text, "Uses", getFormNumber(), args);
    }

// paraphrase
    public String getFormParaphrase() {
        // The random phrase goes back as hidden text0 and the user writes another way of saying
        // it.
        String phrase = getRandomPhrase();

        String text = "Um outro jeito de dizer " + hl(phrase) + ", é "
                + getFillin("text1");
        text += getHiddenBinding("text0", phrase);

        return getCompleteForm(text, "Analogia", 0);
    }

    public void doLearningParaphrase() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        text = "Um outro jeito de dizer " + args[0] + ", é  "
                + args[1];

        // updateParaphrase stores the pair only when args[0] is already in phrases and the pair is
        // new.
        insertEntry(text, "Paraphrase", getFormNumber(), args);
    }

// locations
    public String getFormLocations() {
        String text = "";

        String question = "";
        // A coin flip picks which side the user fills. In form 0 a room is shown and the user
        // types the object into text0; in form 1 an object is shown and the user types the room
        // into text1. Either way text0 ends up as the object and text1 as the room.
        int form_number = generator.nextInt(2);
        switch (form_number) {
            case 0:
                String room = getRandomRoom();
                question = "Você geralmente encontra um(a) " + getFillin("text0")
                        + " em um(a) " + hl(room);
                text = question;
                // The shown room goes into text1, keeping the object-then-room order of the
                // fields.
                text += getHiddenBinding("text1", room);
                break;

            case 1:
                String object = getRandomObject();
                question = "Você geralmente encontra um(a) " + hl(object)
                        + " em um(a) " + getFillin("text1");
                text = question;
                // The shown object goes into text0 and the typed room arrives as text1.
                text += getHiddenBinding("text0", object);
                break;
        }

        // The form number records which side was typed, and updateLocations relies on it to decide
        // whether rooms or objects gets a new entry.
        return getCompleteForm(text, "Localização", form_number);
    }

    public void doLearningLocations() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // Only 0 and 1 build a sentence below.
        int form_number = Integer.parseInt(getFormNumber());

        // Both wordings keep args[0] as the object and args[1] as the room.
        switch (form_number) {
            case 0:
                text = "Você geralmente encontra um(a) " + args[0] + " em um(a) " + args[1];
                break;
            case 1:
                text = "Um lugar onde você geralmente encontra um(a) " + args[0] + " é em um(a) " + args[1];
                break;
        }

        // Locations is the storage label that triggerCommitUpdate maps to updateLocations,
        // together with this form number.
        insertEntry(text, "Locations", getFormNumber(), args);
    }

// people
    public String getFormPeople() {
        // Both halves are blanks with no hidden value, so the whole sentence comes from the user.
        String text = "Pessoas "
                + getFillin("text0")
                + " quando elas "
                + getFillin("text1");

        // Form number 0 is fixed, and updatePeople does not read it.
        return getCompleteForm(text, "Pessoas", 0);
    }

    public void doLearningPeople() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // args[0] is what people do and args[1] is the situation, read as vp1 and vp2 by
        // getPeopleId and tuplePhrasesExists.
        text = "Pessoas " + args[0] + " quando elas "
                + args[1];

        // People maps to updatePeople, which can also copy each part into people_retro for the
        // help prompt.
        insertEntry(text, "People", getFormNumber(), args);
    }

    /**
     * Returns one random causa from causa_conseq_sex, or the fixed default when the table is empty
     * or the query fails.
     */
    public String getRandomCausaSex() {
        try {
            String result = "ter uma relação sexual";
            PreparedStatement ps;
            // ORDER BY RAND() with LIMIT 1 shuffles the whole table and keeps one row, so every
            // row has the same chance of being picked.
            String query = "SELECT causa FROM causa_conseq_sex "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            // An empty result leaves the default assigned above in place.
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeQualidade(): " + e);
            return "ter uma relação sexual";
        }
    }

    /**
     * Draws a random consequencia from causa_conseq_sex, the other column of the pairs that
     * updateEducacaoSexual writes for forms 4 and 5.
     */
    public String getRandomConseqSex() {
        try {
            String result = "contrair uma doença venérea";
            PreparedStatement ps;
            String query = "SELECT consequencia FROM causa_conseq_sex "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeAcao(): " + e);
            return "estar saudável";
        }
    }

    /**
     * Draws a random disease from doenca_ven and returns it as a verb phrase.
     */
    public String getRandomDoencaSex() {
        try {
            String result = "ter sífilis";
            PreparedStatement ps;
            String query = "SELECT doenca FROM doenca_ven "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Prefixing ter keeps the result the same shape as the default, so it reads as an
                // action inside the prompts.
                result = "ter " + rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeObjeto(): " + e);
            return "ter sífilis";
        }
    }

    /**
     * Draws a random theme from tema_sexual, the table that accepted and learned form 22 answers
     * add to.
     */
    public String getTemaSex() {
        try {
            String result = "orgasmo";
            PreparedStatement ps;
            String query = "SELECT tema FROM tema_sexual "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeObjeto(): " + e);
            return "orgasmo";
        }
    }

    /**
     * Draws a random providencia from prob_prov, the table that forms 8 to 11 add to once learned.
     */
    public String getProvidenciaSex() {
        try {
            String result = "conversar com a família";
            PreparedStatement ps;
            String query = "SELECT providencia FROM prob_prov "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeObjeto(): " + e);
            return "conversar com a família";
        }
    }

    /**
     * Chooses one of 23 sex-education prompts by mapping a random residue onto weighted buckets,
     * then rewrites form_number to the prompt's index 0 to 22.
     */
    public String getFormEducacaoSexual() {
        // 10000 equals 93 times 107 plus 49, so after the modulo, residues 0 to 48 occur 94 times
        // each and residues 49 to 106 occur 93 times each, which is nearly uniform over 0 to 106.
        int form_number = generator.nextInt(10000);
        form_number = form_number % 107;

        String text = "";

        // Bucket widths set the weights: form 0 covers residues 0 to 5, about 5.6 percent, and
        // form 22 covers 99 to 106, about 7.4 percent. For example, residue 57 falls in 51 to 60
        // and gives form 7.
        if (form_number <= 5) {
            form_number = 0;
            text = "O <font color= #009900 size=+1>órgão sexual masculino</font> pode ser chamado de " + getFillin("text0");
        } else if (form_number > 5 && form_number <= 10) {
            form_number = 1;
            text = "O <font color=#009900 size=+1>órgão sexual feminino</font> pode ser chamado de " + getFillin("text0");
        } else if (form_number > 10 && form_number <= 15) {
            form_number = 2;
            text = "Um exemplo de <font color=#009900 size=+1>doença sexualmente transmissível</font> é " + getFillin("text0");
        } else if (form_number > 15 && form_number <= 20) {
            form_number = 3;
            text = "Um exemplo de <font color=#009900 size=+1>doença venérea</font> é " + getFillin("text0");
        } else if (form_number > 20 && form_number <= 30) {
            form_number = 4;
            String hlobject = getRandomCausaSex();
            String question = "Uma consequência de " + hl(hlobject) + " é " + getFillin("text1");
            text = question;
            // The hidden value is the raw cause text, without the font tags hl adds for display.
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 30 && form_number <= 40) {
            form_number = 5;
            String hlobject = getRandomConseqSex();
            // Form 5 reverses the blanks: the user types the cause into text0 and the shown
            // consequence goes into text1, so args keep the cause-then-consequence order of form 4
            // and both forms share one insert in updateEducacaoSexual.
            String question = "Uma consequência de " + getFillin("text0") + " é " + hl(hlobject);
            text = question;
            text += getHiddenBinding("text1", hlobject);
        } else if (form_number > 40 && form_number <= 50) {
            form_number = 6;
            String hlobject = getRandomCausaSex();
            // Forms 6 and 7 share one template and differ only in whether a cause or a consequence
            // is shown; the shown value becomes args[0] and the requirement typed by the user
            // args[1].
            String question = "Para " + hl(hlobject) + " é preciso " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 50 && form_number <= 60) {
            form_number = 7;
            String hlobject = getRandomConseqSex();
            String question = "Para " + hl(hlobject) + " é preciso " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 60 && form_number <= 62) {
            form_number = 8;
            text = "Quando acontecer de <font color=#009900 size=+1> uma relação sexual resultar em gravidez</font> uma providência a ser tomada é " + getFillin("text0");
        } else if (form_number > 62 && form_number <= 70) {
            form_number = 9;
            // The shown consequence becomes args[0]; updateEducacaoSexual prefixes it with pessoa
            // to build the problem text.
            String hlobject = getRandomConseqSex();
            String question = "Quando acontecer de uma <font color=#009900 size=+1>pessoa</font> " + hl(hlobject) + ", uma providência a ser tomada é " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 70 && form_number <= 72) {
            form_number = 10;
            text = "Quando acontecer de <font color=#009900 size=+1>uma relação sexual resultar em gravidez</font>," +
                " uma providência a ser tomada pelo homem é " + getFillin("text0");
        } else if (form_number > 72 && form_number <= 75) {
            form_number = 11;
            text = "Quando acontecer de <font color=#009900 size=+1>uma relação sexual resultar em gravidez</font>," +
                " uma providência a ser tomada pela mulher é " + getFillin("text0");
        } else if (form_number > 75 && form_number <= 77) {
            form_number = 12;
            text = "O(a) parceiro(a) que eu escolheria para minha primeira relação sexual seria " + getFillin("text0");
        } else if (form_number > 77 && form_number <= 80) {
            form_number = 13;
            text = "O(a) parceiro(a) que eu escolheria para uma relação sexual seria " + getFillin("text0");
        } else if (form_number > 80 && form_number <= 82) {
            form_number = 14;
            text = getFillin("text0") + " é capaz de me ouvir falar sobre meu(minha) namorado(a)";
        } else if (form_number > 82 && form_number <= 85) {
            form_number = 15;
            String hlobject = getProvidenciaSex();
            // The user names who can help as text0, and the shown step from prob_prov travels as
            // hidden text1.
            String question = getFillin("text0") + " é capaz de ajudar a pessoa a " + hl(hlobject);
            text = question;
            text += getHiddenBinding("text1", hlobject);
        } else if (form_number > 85 && form_number <= 87) {
            form_number = 16;
            text = "Uma coisa que aprendi com o(a)s <font color=#009900 size=+1>escola sobre educação sexual</font> é "
                 + getFillin("text0");
        } else if (form_number > 87 && form_number <= 89) {
            form_number = 17;
            text = "Uma coisa que <font color=#009900 size=+1>não</font> aprendi com o(a)s <font color=#009900 size=+1>escola sobre educação sexual</font> é "
                 + getFillin("text0");
        } else if (form_number > 89 && form_number <= 91) {
            form_number = 18;
            text = "Uma coisa que aprendi com o(a)s <font color=#009900 size=+1>amigos sobre educação sexual</font> é "
                 + getFillin("text0");
        } else if (form_number > 91 && form_number <= 94) {
            form_number = 19;
            text = "Uma coisa que <font color=#009900 size=+1>não</font> aprendi com o(a)s <font color=#009900 size=+1>amigos sobre educação sexual</font> é"
                 + getFillin("text0");
        } else if (form_number > 94 && form_number <= 96) {
            form_number = 20;
            text = "Uma coisa que aprendi com o(a)s <font color=#009900 size=+1>família sobre educação sexual</font> é "
                 + getFillin("text0");
        } else if (form_number > 96 && form_number <= 98) {
            form_number = 21;
            text = "Uma coisa que <font color=#009900 size=+1>não</font> aprendi com o(a)s <font color=#009900 size=+1>família sobre educação sexual</font> é"
                 + getFillin("text0");
        } else if (form_number > 98 && form_number <= 107) {
            form_number = 22;
            String hlobject = getTemaSex();
            String question = "Quando penso em " + hl(hlobject) + " eu penso também em " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        }
        // The rewritten index, not the raw residue, is what doLearningEducacaoSexual and
        // updateEducacaoSexual switch on.
        return getCompleteForm(text, "Sexualidade", form_number);
    }

    /**
     * Rebuilds and stores the sentence for the form number that getFormEducacaoSexual sent. Every
     * form number outside 0 to 22 stores nothing.
     */
    public void doLearningEducacaoSexual() {
        String text = "";

        // A non-numeric form number throws NumberFormatException out of this method.
        int form_number = Integer.parseInt(getFormNumber());

        String[] args;
        // Each case reads exactly as many text fields as its form showed, one or two. insertEntry
        // writes one fieldtext row per argument, and updateEducacaoSexual reads args[1] for the
        // two-field forms, so the counts must match the templates.
        switch (form_number) {
            // Single-blank forms use only text0, so a hidden text1 is neither expected nor read.
            case 0 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "O órgão sexual masculino pode ser chamado de " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 1 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "O órgão sexual feminino pode ser chamado de " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 2 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Um exemplo de doença sexualmente transmissível é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 3 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Um exemplo de doença venérea é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            // Two-field form: args[0] is the shown cause and args[1] the typed consequence.
            case 4 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma consequência de " + args[0] + " é " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 5 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma consequência de " + args[0] + " é " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 6 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para " + args[0] + " é preciso " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 7 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para " + args[0] + " é preciso " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 8 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                // The stored sentence drops the font tags the prompt used; only the typed answer
                // is kept as a field.
                text = "Quando acontecer de uma relação sexual resultar em gravidez uma providência a ser tomada é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 9 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Quando acontecer de uma pessoa " + args[0] + " uma providência a ser tomada é " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 10 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Quando acontecer de uma relação sexual resultar em gravidez uma providência a ser tomada pelo homem é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 11 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Quando acontecer de uma relação sexual resultar em gravidez uma providência a ser tomada pela mulher é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 12 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "O(a) parceiro(a) que eu escolheria para minha primeira relação sexual seria " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 13 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "O(a) parceiro(a) que eu escolheria para uma relação sexual seria " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 14 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                // The typed helper opens the sentence, since the blank comes first in this
                // template.
                text = args[0] + " é capaz de me ouvir falar sobre meu(minha) namorado(a)";
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 15 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = args[0] + " é capaz de ajudar a pessoa a " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 16 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma coisa que aprendi com o(a)s escola sobre educação sexual é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 17 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma coisa que não aprendi com o(a)s escola sobre educação sexual é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 18 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma coisa que aprendi com o(a)s amigos sobre educação sexual é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 19 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma coisa que não aprendi com o(a)s amigos sobre educação sexual é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 20 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma coisa que aprendi com o(a)s família sobre educação sexual é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            case 21 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma coisa que não aprendi com o(a)s família sobre educação sexual é " + args[0];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
            // args[0] is the shown theme and args[1] the typed association, which
            // updateEducacaoSexual stores as a new theme once learned.
            case 22 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Quando penso em " + args[0] + " eu penso também em " + args[1];
                insertEntry(text, "EdSex", getFormNumber(), args);
                break;
        }
    }

    /**
     * Copies accepted EdSex fields into lookup tables, but only when the reviewer marked the entry
     * for learning. Forms 0, 1 and 12 to 21 have no case, so accepting them changes nothing here.
     */
    private void updateEducacaoSexual(
            String userid, String[] args,
            String form_number, int learn) {

        // learn is 1 only when the review form sent check<id> as TRUE, which triggerUpdates passes
        // on.
        if (learn != 1) {
            return;
        }
        // The form number arrives from the entries row as a string.
        int fn = Integer.parseInt(form_number);
        switch (fn) {
            // Forms 2 and 3 both name a disease; an existing row with the same text is not
            // inserted again.
            case 2 : // doenca_sex
            case 3 :
                if (!doencaSexualExists(args[0]))  {
                    doInsertQuery("doenca_sex", args);
                }
                break;
            // doInsertQuery writes args positionally after the leading 0, so args[0] fills the
            // causa column and args[1] the consequencia column, in the order the existence check
            // uses.
            case 4 : // causa-consequencia sexual
            case 5 :
                if (!causaConsequenciaSexualExists(args[0], args[1]))  {
                    doInsertQuery("causa_conseq_sex", args);
                }
                break;
            // proposito is args[0], the shown cause or consequence, and requisito is args[1], the
            // typed requirement.
            case 6 : // requisito-proposito sexual
            case 7 :
                if (!requisitoSexualExists(args[0], args[1]))  {
                    doInsertQuery("requisito_sexual", args);
                }
                break;
            // These three forms all ask about the fixed problem of a pregnancy, so the stored
            // problem is that fixed phrase and the typed answer becomes the providencia.
            case 8 : // problema-providencia sexual
            case 10 :
            case 11 :
                // A new array is needed because the stored pair differs from the entry's own
                // single field.
                String substituto[] = {"relação sexual resultar em gravidez", args[0]};
                if (!problemaProvidenciaSexualExists(substituto[0], substituto[1]))  {
                    doInsertQuery("prob_prov", substituto);
                }
                break;
            // Form 9 stores the problem as pessoa followed by the shown consequence, for example
            // pessoa contrair uma doença venérea, paired with the typed step.
            case 9 : // problema-providencia sexual
                String problema = "pessoa " + args[0];
                String substituto2[] = {problema, args[1]};
                if (!problemaProvidenciaSexualExists(substituto2[0], substituto2[1]))  {
                    doInsertQuery("prob_prov", substituto2);
                }
                break;
            // Only the typed association args[1] is stored, so themes grow from users' answers and
            // can be shown by getTemaSex later.
            case 22 : // tema-sexual
                if (!temaSexualExists(args[1]))  {
                    String[] s = {args[1]};
                    doInsertQuery("tema_sexual", s);
                }
                break;
        }
    }

    /**
     * The existence checks below use the same pattern: exact equality in SQL, true as soon as one
     * row matches. A failed query returns false, so the caller goes on to insert.
     */
    private boolean doencaSexualExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM doenca_sex WHERE doenca = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.doencaSexualExists(): " + e);
        }
        return result;
    }

    /**
     * Checks the exact causa and consequencia pair; the same cause with another consequence counts
     * as absent.
     */
    private boolean causaConsequenciaSexualExists(String text0, String text1) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM causa_conseq_sex WHERE causa = ? "
                    + "and consequencia = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text0);
            ps.setString(2, text1);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.causaConsequenciaSexualExists(): " + e);
        }
        return result;
    }

    /**
     * Checks the exact problem and providencia pair in prob_prov before updateEducacaoSexual
     * inserts it.
     */
    private boolean problemaProvidenciaSexualExists(String text0, String text1) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM prob_prov WHERE problema = ? "
                    + "and providencia = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text0);
            ps.setString(2, text1);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.problemaProvidenciaExists(): " + e);
        }
        return result;
    }

    /**
     * The first argument is matched against proposito and the second against requisito, the order
     * updateEducacaoSexual passes them in.
     */
    private boolean requisitoSexualExists(String text0, String text1) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM requisito_sexual WHERE proposito = ? "
                    + "and requisito = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text0);
            ps.setString(2, text1);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.requisitoSexualExists(): " + e);
        }
        return result;
    }

    /**
     * Checks a single theme, matched against the tema column.
     */
    private boolean temaSexualExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM tema_sexual WHERE tema = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.temaSexualExists(): " + e);
        }
        return result;
    }

    /**
     * Draws a random quality from saude_qualidade for form 6 of getFormSaude; the table grows from
     * learned form 5 answers.
     */
    public String getRandomSaudeQualidade() {
        try {
            String result = "preparado para cuidar de alguém doente";
            PreparedStatement ps;
            String query = "SELECT name FROM saude_qualidade "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeQualidade(): " + e);
            return "preparado para cuidar de alguém doente";
        }
    }

    /**
     * Draws a random action from saude_acao, which getRandomPhrase also uses and many updateSaude
     * cases add to.
     */
    public String getRandomSaudeAcao() {
        try {
            String result = "estar saudável";
            PreparedStatement ps;
            String query = "SELECT name FROM saude_acao "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeAcao(): " + e);
            return "estar saudável";
        }
    }

    /**
     * Draws a random object from saude_objeto, which learned Saude forms 2 and 9 add to.
     */
    public String getRandomSaudeObjeto() {
        try {
            String result = "paciência";
            PreparedStatement ps;
            String query = "SELECT name FROM saude_objeto "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeObjeto(): " + e);
            return "paciência";
        }
    }

    /**
     * Draws a random disease or symptom description from doenca_sint, which learned form 12
     * answers add to, for forms 13 and 14.
     */
    public String getRandomSaudeDoenca() {
        try {
            String result = "paciência";
            PreparedStatement ps;
            String query = "SELECT descri FROM doenca_sint "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSaudeObjeto(): " + e);
            return "paciência";
        }
    }

    /**
     * Chooses one of 15 health prompts by a percentage draw and rewrites form_number to the
     * prompt's index.
     */
    public String getFormSaude() {
        // nextInt(100) gives 0 to 99, so each value carries 1 percent.
        int form_number = generator.nextInt(100);
        String text = "";

        // Bucket widths set the weights: form 9 covers only 23, so 1 percent; form 12 covers 29 to
        // 55, so 27 percent; forms 13 and 14 cover 56 to 77 and 78 to 99, so 22 percent each. For
        // example, a draw of 40 gives form 12.
        if (form_number <= 2) {
            form_number = 0;
            text = "Para cuidar de alguém doente em casa deve-se " + getFillin("text0");
        } else if (form_number > 2 && form_number <= 4) {
            form_number = 1;
            text = "Antes de começar a cuidar de alguém doente em casa, deve-se " + getFillin("text0");
        } else if (form_number > 4 && form_number <= 6) {
            form_number = 2;
            text = "Para poder cuidar de alguém doente em casa é preciso ter " + getFillin("text0");
        } else if (form_number > 6 && form_number <= 8) {
            form_number = 3;
            text = "Para dar o remédio a alguém doente deve-se " + getFillin("text0");
        } else if (form_number > 8 && form_number <= 10) {
            form_number = 4;
            text = "Uma pessoa doente gosta de " + getFillin("text0");
        } else if (form_number > 10 && form_number <= 12) {
            form_number = 5;
            text = "Para poder cuidar adequadamente de alguém doente em casa é preciso estar " + getFillin("text0");
        } else if (form_number > 12 && form_number <= 15) {
            form_number = 6;
            String hlobject = getRandomSaudeQualidade();
            String question = "Para conseguir estar " + hl(hlobject) + " deve-se " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 15 && form_number <= 18) {
            form_number = 7;
            String hlobject = getRandomSaudeAcao();
            String question = hl(hlobject) + " ajuda no cuidado da pessoa doente porque " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 18 && form_number <= 22) {
            form_number = 8;
            String hlobject = getRandomSaudeObjeto();
            String question = hl(hlobject) + " ajuda no cuidado da pessoa doente porque " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 22 && form_number <= 23) {
            form_number = 9;
            text = "O que leva alguém a cuidar de um doente em casa é o(a) " + getFillin("text0");
        } else if (form_number > 23 && form_number <= 26) {
            form_number = 10;
            text = "As pessoas cuidam de um doente em casa para  " + getFillin("text0");
        } else if (form_number > 26 && form_number <= 28) {
            form_number = 11;
            // A coin flip between the two adjectives; the chosen word goes back as text0 so the
            // stored sentence keeps it.
            String tag = "";
            if (generator.nextInt(2) == 0) {
                tag = "difícil";
            } else {
                tag = "fácil";
            }
            String question = "É " + hl(tag) + " cuidar de um doente em casa porque  " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", tag);
        } else if (form_number > 28 && form_number <= 55) {
            form_number = 12;
            text = getFillin("text0") + " pode ser um dos sintomas de " + getFillin("text1");
        } else if (form_number > 55 && form_number <= 77) {
            form_number = 13;
            String hlobject = getRandomSaudeDoenca();
            String question = "Em casa, quando a pessoa tem " + hl(hlobject) + " uma forma de ajudá-la é " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        } else if (form_number > 77 && form_number <= 100) {
            form_number = 14;
            String hlobject = getRandomSaudeDoenca();
            String question = "Em casa, quando a pessoa tem " + hl(hlobject) + " um tratamento alternativo ao remédio pode ser " + getFillin("text1");
            text = question;
            text += getHiddenBinding("text0", hlobject);
        }
        // The rewritten index is what doLearningSaude and updateSaude switch on.
        return getCompleteForm(text, "Saúde", form_number);
    }

    /**
     * Rebuilds and stores the health sentence for the form number getFormSaude sent; a form number
     * outside 0 to 14 stores nothing.
     */
    public void doLearningSaude() {
        String text = "";

        // A non-numeric form number throws NumberFormatException out of this method.
        int form_number = Integer.parseInt(getFormNumber());

        String[] args;
        // Forms 0 to 5, 9 and 10 read one field, and the rest read two, matching the blanks and
        // hidden values of each template.
        switch (form_number) {
            case 0 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para cuidar de alguém doente em casa deve-se " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 1 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Antes de começar a cuidar de alguém doente em casa, deve-se " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 2 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para poder cuidar de alguém doente em casa é preciso ter " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 3 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para dar o remédio a alguém doente deve-se " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 4 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Uma pessoa doente gosta de " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 5 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para poder cuidar adequadamente de alguém doente em casa é preciso estar " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 6 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Para conseguir estar " + args[0] + " deve-se " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 7 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = args[0] + " ajuda no cuidado da pessoa doente porque " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 8 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = args[0] + " ajuda no cuidado da pessoa doente porque " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 9 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "O que leva alguém a cuidar de um doente em casa é o(a) " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 10 :
                args = getArgs(1);
                if (containsEmpty(args)) {
                    return;
                }
                text = "As pessoas cuidam de um doente em casa para  " + args[0];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            // args[0] is the shown difícil or fácil and args[1] the typed reason.
            case 11 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "É " + args[0] + " cuidar de um doente em casa porque  " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            // Both fields are typed: args[0] is the symptom and args[1] the disease, and
            // updateSaude adds both to doenca_sint.
            case 12 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = args[0] + " pode ser um dos sintomas de " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 13 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Em casa, quando a pessoa tem " + args[0] + " uma forma de ajudá-la é " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
            case 14 :
                args = getArgs(2);
                if (containsEmpty(args)) {
                    return;
                }
                text = "Em casa, quando a pessoa tem " + args[0] + " um tratamento alternativo ao remédio pode ser " + args[1];
                insertEntry(text, "Saude", getFormNumber(), args);
                break;
        }
    }

    /**
     * Runs for accepted Saude entries that were marked for learning. Forms 0 to 12 first append
     * the whole entry to their own saude_N table, then most of them add one field to the lookup
     * table that feeds later prompts.
     */
    private void updateSaude(
            String userid, String[] args,
            String form_number, int learn) {

        // Returns before any write, so with learn 0 even the per-form saude_N tables stay
        // untouched.
        if (learn != 1) {
            return;
        }
        int fn = Integer.parseInt(form_number);
        String[] substituto;
        // The form number selects both the per-form table and the lookup table a field goes to.
        switch (fn) {
            // The typed action is both the form's answer and a new candidate for saude_acao, which
            // getRandomSaudeAcao and getRandomPhrase draw from.
            case 0 : // saude
                doInsertQuery("saude_0", args);
                substituto = new String[]{args[0]};
                if (!saudeAcaoExists(args[0]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            case 1 :
                doInsertQuery("saude_1", args);
                substituto = new String[]{args[0]};
                if (!saudeAcaoExists(args[0]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            case 2 :
                doInsertQuery("saude_2", args);
                substituto = new String[]{args[0]};
                if (!saudeObjetoExists(args[0]))  {
                    doInsertQuery("saude_objeto", substituto);
                }
                break;
            case 3 :
                doInsertQuery("saude_3", args);
                substituto = new String[]{args[0]};
                if (!saudeAcaoExists(args[0]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            case 4 :
                doInsertQuery("saude_4", args);
                substituto = new String[]{args[0]};
                if (!saudeAcaoExists(args[0]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            case 5 :
                doInsertQuery("saude_5", args);
                substituto = new String[]{args[0]};
                if (!saudeQualidadeExists(args[0]))  {
                    doInsertQuery("saude_qualidade", substituto);
                }
                break;
            case 6 :
                doInsertQuery("saude_6", args);
                substituto = new String[]{args[0]};
                if (!saudeAcaoExists(args[0]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            // Forms 7, 8 and 11 keep only the per-form row, because their single typed field is a
            // reason rather than a reusable phrase.
            case 7 :
                doInsertQuery("saude_7", args);
                break;
            case 8 :
                doInsertQuery("saude_8", args);
                break;
            case 9 : // saude
                doInsertQuery("saude_9", args);
                substituto = new String[]{args[0]};
                if (!saudeObjetoExists(args[0]))  {
                    doInsertQuery("saude_objeto", substituto);
                }
                break;
            case 10 :
                doInsertQuery("saude_10", args);
                substituto = new String[]{args[0]};
                if (!saudeAcaoExists(args[0]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            case 11 :
                doInsertQuery("saude_11", args);
                break;
            // Both the symptom and the disease are added to doenca_sint, so either can later be
            // shown in forms 13 and 14.
            case 12 :
                doInsertQuery("saude_12", args);
                substituto = new String[]{args[0]};
                if (!saudeDoencaExists(args[0]))  {
                    doInsertQuery("doenca_sint", substituto);
                }
                substituto = new String[]{args[1]};
                if (!saudeDoencaExists(args[1]))  {
                    doInsertQuery("doenca_sint", substituto);
                }
                break;
            // Forms 13 and 14 have no per-form table here; only the typed help or treatment,
            // args[1], is added to saude_acao.
            case 13 :
                substituto = new String[]{args[1]};
                if (!saudeAcaoExists(args[1]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            case 14 :
                substituto = new String[]{args[1]};
                if (!saudeAcaoExists(args[1]))  {
                    doInsertQuery("saude_acao", substituto);
                }
                break;
            // An unknown form number is only logged.
            default:
                System.err.println("Error in csEngine.updateSaude: " + fn);
                break;
        }
    }

// TAXONOMY
    public String getFormTaxonomy() {
        // Taxonomy prompt: a random object is shown and the user types what kind of thing it is.
        String object = "";
        String text = "";
        String hlobject = "";
        String form = "";

        object = getRandomObject();
        hlobject = hl(object);
        form = "Um(a) " + hlobject + " é um tipo de "
                + getFillin("text1");
        text = form;
        // The object goes back as hidden text0, so args[0] is the object and args[1] the typed
        // type.
        text += getHiddenBinding("text0", object);
        return getCompleteForm(text, "Classificação", 0);
    }

    public void doLearningTaxonomy() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // The stored fields keep the object-then-type order that tupleTaxonomyExists checks as obj
        // and type.
        text = "Um(a) " + args[0] + " é um tipo de " + args[1];

        // Taxonomy is the storage label triggerCommitUpdate maps to updateTaxonomy.
        insertEntry(text, "Taxonomy", getFormNumber(), args);
    }

    /**
     * Writes the object and type pair to taxonomy only when learning and when the pair is new.
     */
    private void updateTaxonomy(String userid, String[] args, int learn) {
        // Short-circuit order: with learn not equal to 1 the existence query is skipped entirely.
        if ((learn != 1) || tupleTaxonomyExists(args[0], args[1])) {
            return;
        }
        doInsertQuery("taxonomy", args);
    }

    /**
     * Matches obj against args[0] and type against args[1]; a failed query reads as absent.
     */
    private boolean tupleTaxonomyExists(String text0, String text1) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT id FROM taxonomy WHERE obj = ? "
                    + "and type = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text0);
            ps.setString(2, text1);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.tupleTaxonomyExists(): " + e);
        }
        return result;
    }


    // CORES
    public String getFormCores() {
        // Colour prompts: form 0 shows an object and asks for a colour, and forms 1 and 2 show a
        // random colour swatch and ask for an action or an object.
        int form_number = generator.nextInt(3);
        String question = "";
        String text = "";

        switch (form_number) {
            case 0:
                // The variable holds the raw object text; hl is applied only for display.
                String hlobject = getRandomObject();
                question = hl(hlobject) + " me faz lembrar a cor " + getFillin("text1");
                text = question;
                text += getHiddenBinding("text0", hlobject);
                break;
            case 1:
                // A random #RRGGBB code from getRandomCor, not a database value.
                String cor = getRandomCor();

                // The swatch is an inner table cell whose bgcolor is the code, and the code itself
                // is not printed.
                question = "<table><tr><td><b>A cor </b></td><td><table width=\"30\" cellspacing=\"1\" bgcolor=\"#000000\">"
                        + "<tr><td bgcolor=\""
                        + cor
                        + "\">&nbsp;</td></tr></table></td><td> <b>faz ter vontade de </b> " + getFillin("text1") + "</td></tr></table>";
                text = question;
                // The code goes back as text0; getArgs will lowercase it, which still reads as the
                // same hex colour.
                text += getHiddenBinding("text0", cor);
                break;
            case 2:
                cor = getRandomCor();
                question = "<table><tr><td><b>A cor </b></td><td><table width=\"30\" cellspacing=\"1\" bgcolor=\"#000000\">"
                        + "<tr><td bgcolor=\""
                        + cor
                        + "\">&nbsp;</td></tr></table></td><td> <b>me lembra um(a)</b> " + getFillin("text1") + "</td></tr></table> ";
                text = question;
                text += getHiddenBinding("text0", cor);
                break;
        }
        return getCompleteForm(text, "Cores", form_number);
    }

    /**
     * Rebuilds the colour sentence. For forms 1 and 2 it embeds an HTML swatch in the stored
     * sentence, built from the returned colour code.
     */
    public void doLearningCores() {
        String[] args = getArgs(2);
        if (containsEmpty(args)) {
            return;
        }

        String text = "";

        // A non-numeric form number throws NumberFormatException before the switch.
        int form_number = Integer.parseInt(getFormNumber());

        switch (form_number) {
            case 0:
                // In form 0 args[0] is the object and args[1] the colour, and updateCores stores
                // them in the opposite order.
                text = args[0] + " me faz lembrar a cor " + args[1];
                break;
            case 1:
                // The code is passed through escapeHtml because it comes back as a request
                // parameter. The space before the closing tags makes </td></tr></table> a separate
                // whitespace token, which getContributionSentence uses to skip the swatch when
                // turning the sentence into links.
                text = "<table width=\"30\" cellspacing=\"1\" bgcolor=\"#000000\" align=\"left\">"
                + "<tr><td bgcolor=\""
                + escapeHtml(args[0])
                + "\">&nbsp; </td></tr></table> faz ter vontade de  " + args[1];
                break;
            case 2:
                text = "<table width=\"30\" cellspacing=\"1\" bgcolor=\"#000000\" align=\"left\">"
                        + "<tr><td bgcolor=\""
                        + escapeHtml(args[0])
                        + "\">&nbsp; </td></tr></table> lembra um(a) " + args[1];
                break;
            // Unknown form numbers return here, so nothing is inserted for them.
            default:
                return;
        }
        // Cores is both the display name and the storage label, so triggerCommitUpdate receives
        // the same string getForm uses.
        insertEntry(text, "Cores", getFormNumber(), args);
    }

    /**
     * Copies accepted colour entries into the cores tables. Unlike the other update methods, these
     * table writes happen whether or not the entry was marked for learning; learn only decides
     * whether the typed text is also added to phrases or objects.
     */
    private void updateCores(String userid, String[] args,
            String form_number, int learn) {

        // Form numbers outside 0 to 2 fall to default and only log.
        int fn = Integer.parseInt(form_number);
        switch (fn) {
            case 0: // cores
                // Form 0's fields are object then colour, so they are swapped to store the colour
                // first.
                doInsertQuery("cores", new String[]{args[1], args[0]});
                break;
            // The colour code stays first and the typed action second.
            case 1: // cores acao
                doInsertQuery("cores_acao", new String[]{args[0], args[1]});
                // With learning, the typed action becomes a candidate phrase for the problems and
                // paraphrase prompts.
                if (learn == 1) {
                    String[] substituto = {args[1]};
                    if (!phraseExists(args[1])) {
                        doInsertQuery("phrases", substituto);
                    }
                }
                break;
            case 2: // cores objeto
                // With learning, the typed object is added to objects, which getRandomObject draws
                // from for many prompts.
                doInsertQuery("cores_objeto", new String[]{args[0], args[1]});
                if (learn == 1) {
                    String[] substituto = {args[1]};
                    if (!objectsExists(args[1])) {
                        doInsertQuery("objects", substituto);
                    }
                }
                break;
            default:
                System.err.println("Error in csEngine.updateSaude: " + fn);
                break;
        }
    }
    
    /**
     * Routes a display activity name to its form builder. The names must match the
     * activityDescription keys exactly, accents included.
     */
    public String getForm(String activity) {
        if (activity.equals("Coisas")) {
            return getFormObjects();
        }
        if (activity.equals("Sentenças")) {
            return getFormStatements();
        }
        if (activity.equals("Usos")) {
            return getFormUses();
        }
        if (activity.equals("Pessoas")) {
            return getFormPeople();
        }
        if (activity.equals("Problemas")) {
            return getFormProblems();
        }
        if (activity.equals("Ajuda")) {
            return getFormHelp();
        }
        if (activity.equals("Localização")) {
            return getFormLocations();
        }
        if (activity.equals("Analogia")) {
            return getFormParaphrase();
        }
        if (activity.equals("Saúde")) {
            return getFormSaude();
        }
        if (activity.equals("Cores")) {
            return getFormCores();
        }
        if (activity.equals("Sexualidade")) {
            return getFormEducacaoSexual();
        }
        if (activity.equals("Classificação")) {
            return getFormTaxonomy();
        }
        // Unrecognised names get the literal text Error instead of a form.
        return ("Error");
    }

    /**
     * Stores a free-text remark together with the current user and activity in makesense.
     */
    public void handleMakesense(String ms) {
        try {
            // Leading 0 fills the first column and NOW() the time; the three placeholders take the
            // user, the activity and the text.
            String query = "INSERT INTO makesense VALUES (0, ?, NOW(), ?, ?)";
            PreparedStatement ps;
            ps = connection.prepareStatement(query);
            ps.setString(1, getUserid());
            // getActivityType substitutes a random activity when the request has none or an
            // unknown one, so the stored activity may not be the one the user saw.
            ps.setString(2, getActivityType());
            // Double quotes and backticks become single quotes; single quotes stay as they are.
            ps.setString(3, cleanQuotes(ms, "'"));
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.handleMakesense(): " + e);
        }
    }
    
    /**
     * Entry point for a submitted form: dispatches on the display name in activity_type to the
     * matching doLearning method, which reads the text fields and stores the entry.
     */
    public void doLearning() {
        String activity = request.getParameter("activity_type");
        String form_number = request.getParameter("form_number");
        // Both hidden inputs written by getCompleteForm are required; without either, nothing is
        // stored.
        if ((activity == null) || (form_number == null)) {
            return;
        }
        // Each doLearning method passes its own storage label to insertEntry, so the label in
        // entries is not the display name compared here.
        if (activity.equals("Coisas")) {
            doLearningObjects();
        } else if (activity.equals("Sentenças")) {
            doLearningStatements();
        } else if (activity.equals("Usos")) {
            doLearningUses();
        } else if (activity.equals("Pessoas")) {
            doLearningPeople();
        } else if (activity.equals("Problemas")) {
            doLearningProblems();
        } else if (activity.equals("Ajuda")) {
            doLearningHelp();
        } else if (activity.equals("Localização")) {
            doLearningLocations();
        } else if (activity.equals("Analogia")) {
            doLearningParaphrase();
        } else if (activity.equals("Saúde")) {
            doLearningSaude();
        } else if (activity.equals("Cores")) {
            doLearningCores();
        } else if (activity.equals("Sexualidade")) {
            doLearningEducacaoSexual();
        } else if (activity.equals("Classificação")) {
            doLearningTaxonomy();
        } else {
            System.err.println("A atividade não é reconhecida: " + activity);
        }
    }
    
    /*
     * DICTIONARY BEGINS
     */
    private int getNumSenses(String word) {
        try {
            Dictionary dictionary = Dictionary.getInstance();
            // Only the noun part of speech is consulted, so a word known only as a verb counts as
            // 0.
            IndexWord iw = dictionary.lookupIndexWord(POS.NOUN, word);
            // A word absent from the dictionary comes back as null, and this method reports that
            // as 0 senses.
            if (iw == null) {
                return 0;
            } else {
                return iw.getSenseCount();
            }
        } catch (Exception e) {
            System.err.println("Error: in hasMultipleSenses()");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the noun senses of a word as synsets, or null on any failure.
     */
    private Synset[] getSynsets(String word) {
        try {
            Dictionary dictionary = Dictionary.getInstance();
            IndexWord iword = dictionary.lookupIndexWord(POS.NOUN, word);
            // When lookupIndexWord returns null, this call throws NullPointerException, which the
            // catch turns into a null result.
            return iword.getSenses();
        } catch (java.lang.Exception e) {
            System.err.println("Error: in hasMultipleSenses()");
            return null;
        }
    }

    /*
     * DICTIONARY ENDS
     */
    private csLocation getRandomLocation() {
        // Picks a random accepted Locations entry whose field 0 text is a room name with a sense
        // set, and generalises that word to its first WordNet hypernym. The result keeps the word,
        // its sense and the entry's field 1 text.
        csLocation result = new csLocation();
        try {
            // The join keeps only entries whose status is above 0.5 and whose field 0 has a sense
            // of 0 or more; ORDER BY RAND() shuffles them so the loop below takes the first usable
            // one.
            String query = "select obj.field_text, obj.sense, entries.id"
                    + " from entries, fieldtext as obj, rooms"
                    + " where obj.field_text = rooms.name"
                    + " and entries.id = obj.entry_id"
                    + " and activity = 'Locations'"
                    + " and obj.sense > -0.5"
                    + " and obj.field_index = 0"
                    + " and entries.status > 0.5 ORDER BY RAND()";
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            // Walks the shuffled rows until one gives a lemma; with no rows at all, the result
            // object is returned with every field null.
            while (rs.next()) {
                String word = rs.getString(1);
                int sense = rs.getInt(2);
                String lemma = null;
                try {
                    Dictionary dictionary
                            = Dictionary.getInstance();
                    // Any WordNet failure, including a word with no index entry or a sense with no
                    // hypernym, lands in the catch below.
                    IndexWord iw = dictionary.lookupIndexWord(POS.NOUN, word);
                    // The stored sense is zero-based, getSense() is one-based.
                    Synset snew = (Synset) iw.getSense(sense + 1).getTargets(PointerType.HYPERNYM)[0];
                    // The first word of the hypernym synset stands for the generalisation; for
                    // example, sense 0 of a word looks at getSense(1), takes its first hypernym
                    // and reads that synset's first lemma.
                    lemma = snew.getWord(0).getLemma();
                } catch (java.lang.Exception e) {
                    System.err.println("Error: in getRandomLocation()");
                    // Closes the outer result set and statement before returning null, because the
                    // normal close at the end is skipped.
                    rs.close();
                    ps.close();
                    return null;
                }
                // Guards against an empty lemma and moves on to the next candidate row.
                if (lemma == null) {
                    continue;
                }
                result.obj = lemma;
                result.original = word;
                result.originalsense = Integer.toString(sense);

                // Get the location.
                String query2 = "select loc.field_text"
                        + " from fieldtext as loc"
                        + " where loc.entry_id = "
                        + rs.getInt(3)
                        + " and loc.field_index = 1"
                        + " limit 1";
                // The second query reads field 1 of the chosen entry, which the entry id ties to
                // the same sentence.
                PreparedStatement ps2 = connection.prepareStatement(query2);
                ResultSet rs2 = ps2.executeQuery();
                // The next call's result is not checked; with no field 1 row, getString throws and
                // the outer catch handles it.
                rs2.next();
                result.location = rs2.getString(1);

                rs2.close();
                ps2.close();
                // Stops after the first row that gave a lemma and a location.
                break;
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            System.err.println("Error: in getRandomLocation()");
            e.printStackTrace();
        }
        // Returns a non-null object even when no row matched; only a WordNet failure returns null.
        return result;
    }

    /**
     * Builds a yes-or-no question asking whether every kind of the generalised word is usually
     * found in the stored location.
     */
    public String getFormGeneralization() {
        csLocation loc = getRandomLocation();
        // null comes only from a WordNet failure inside getRandomLocation.
        if (loc == null) {
            return "Não há nada para generalizar.";
        }
        // The generalised word and the location are highlighted, and the original word is quoted
        // for context.
        String text = "Todos os tipos de  " + hl(loc.obj) + " (uma generalização de '"
                + loc.original + "') são encontrados normalmente em "
                + hl(loc.location) + "?";

        text += "<p align=left>Escolha as respostas mais apropriadas<br>";
        // The radio buttons share the name text2, so the submission carries the single chosen
        // value, yes or no.
        text += "<input type=radio name=text2 value=\"yes\"> Sim.<br>\n"
                + "<input type=radio name=text2 value=\"no\"> Não.<br>\n";
        // text0, text1, text3 and text4 carry the generalisation, location, original word and
        // sense back with the answer.
        text += getHiddenBinding("text0", loc.obj);
        text += getHiddenBinding("text1", loc.location);
        text += getHiddenBinding("text3", loc.original);
        text += getHiddenBinding("text4", loc.originalsense);
        text += "</p align=left>";

        // Generalização is passed as activity_type; it is not one of the names getForm or
        // doLearning compare against.
        return getCompleteForm(text, "Generalização", 0);
    }

    /**
     * Linear scan of the three characters in quotechars.
     */
    private static boolean isQuote(char c) {
        for (int i = 0; i < quotechars.length; i++) {
            if (c == quotechars[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each quote character with the replacement string and copies every other character.
     * For example, with replacement ' the input a"b`c becomes a'b'c. A null input throws
     * NullPointerException.
     */
    public static String cleanQuotes(String instr, String replacement) {
        StringBuffer outstr = new StringBuffer();
        for (int i = 0; i < instr.length(); i++) {
            char cur = instr.charAt(i);
            // The replacement may be longer than one character, which is why a StringBuffer is
            // used rather than a char array.
            if (isQuote(cur)) {
                outstr.append(replacement);
            } else {
                outstr.append(cur);
            }
        }
        return outstr.toString();
    }

    /*
     * Escapes the characters that HTML reads as markup or as the end of an attribute value.
     */
    private static String escapeHtml(String in) {
        // The ampersand must be replaced first; otherwise the ampersands introduced by the later
        // replacements would be escaped again, turning &lt; into &amp;lt;.
        return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Stores one submission: an entries row with the sentence, then one fieldtext row per field,
     * linked by the new entry's id and ordered by field_index.
     */
    private void insertEntry(String text, String activity_type,
            String form_number, String[] fields) {
        String query = "";
        try {
            // The same quote cleaning is applied to the fields below, so getEntryId's search text
            // matches what was stored.
            String text_with_quotes_removed = cleanQuotes(text, "'");

            PreparedStatement ps;
            String paid_status;
            // Paid status is decided once here and written to both the entry and every field row.
            if (isPaid(getUserid())) {
                // entered text is paid for
                paid_status = "1";
            } else {
                paid_status = "0";
            }
            // The new row is unreviewed: review screens and triggerUpdates look for status 0, and
            // uploadedImage writes rows with the same layout.
            query = "INSERT INTO entries VALUES (0, ?, NOW(), ?, 0, ?, ?,"
                    + paid_status + ", NULL)";
           
            ps = connection.prepareStatement(query);
            ps.setString(1, getUserid());
            ps.setString(2, text_with_quotes_removed);
            ps.setString(3, activity_type);
            ps.setString(4, form_number);
            ps.executeUpdate();

            // Must run after the insert above so the search finds the new row; it returns 0 if the
            // lookup fails, and the field rows are then linked to id 0.
            int entry_id = getEntryId(text_with_quotes_removed);

            // i becomes field_index, so text0 is index 0 and text1 index 1, the order
            // triggerCommitUpdate reads back with ORDER BY field_index.
            for (int i = 0; i < fields.length; i++) {
                // The -1 fills the column that getRandomLocation later filters with sense > -0.5,
                // so fields start without a usable sense.
                query = "INSERT INTO fieldtext VALUES (0, ?, ?, ?, -1, "
                        + paid_status + ")";
                ps.close();
                ps = connection.prepareStatement(query);
                ps.setInt(1, entry_id);
                ps.setInt(2, i);
                // Fields were already lowercased by getArgs; here only their quote characters
                // change.
                ps.setString(3, cleanQuotes(fields[i], "'"));
                ps.executeUpdate();
            }
            ps.close();
        } catch (Exception e) {
            // Logging the last query shows which of the two inserts failed.
            System.err.println("Error in csEngine.insertEntry(): " + e);
            System.err.println(query);
        }
    }

    /**
     * True when the session's user appears in admins; a failed query gives false.
     */
    public boolean isAdmin() {
        boolean result = false;

        try {
            String query = "SELECT userid FROM admins"
                    + " WHERE userid = ?";

            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, getUserid());
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.isAdmin(): " + e);
        }

        return result;
    }

    /**
     * True only when the user's idade column holds exactly the string 12. A missing user or a
     * query failure gives false.
     */
    public boolean isChild() {
        boolean result = false;

        try {
            String query = "SELECT idade FROM users"
                    + " WHERE userid = ?";

            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, getUserid());
            ResultSet rs = ps.executeQuery();

            // compareTo equal to 0 is a plain string equality test, so 12 with extra spaces would
            // not match.
            if (rs.next() && rs.getString("idade").compareTo("12") == 0) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.isChild(): " + e);
        }

        return result;
    }

    /**
     * True when getActivityType would choose a random activity, meaning the request has no
     * activity_type or an unknown one.
     */
    public boolean isAleatoria() {
        String activity_type = request.getParameter("activity_type");

        /*
         * Return true if no activity_type is defined or we don't understand the
         * activity type.
         */
        if ((activity_type == null) || (activity_type.length() < 1)
                || !isValidActivity(activity_type)) {
            return true;
        }
        return false;
    }

    /**
     * True when the session's user appears in paidadmins; a failed query gives false.
     */
    public boolean isPaidAdmin() {
        boolean result = false;

        try {
            String query = "SELECT userid FROM paidadmins"
                    + " WHERE userid = ?";

            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, getUserid());
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.isPaidAdmin(): " + e);
        }

        return result;
    }

    /**
     * Counts unreviewed entries from unpaid users.
     */
    public int getUncommittedCount() {
        String status = " AND paid = 0";
        return getUncommittedCount(status);
    }

    public int getPaidUncommittedCount() {
        String status = " AND paid = 1";
        return getUncommittedCount(status);
    }

    /**
     * status is a fixed SQL fragment supplied by the two public callers and appended after status
     * = 0.
     */
    private int getUncommittedCount(String status) {
        PreparedStatement ps;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE status = 0" + status;
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUncommittedCount(): "
                    + e);
        }
        return result;
    }

    public int getUncommittedCountActivity(String activity) {
        String status = " AND paid = 0";
        return getUncommittedCountActivity(activity, status);
    }

    public int getPaidUncommittedCountActivity(String activity) {
        String status = " AND paid = 1";
        return getUncommittedCountActivity(activity, status);
    }

    private int getUncommittedCountActivity(String activity, String status) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE activity = ?"
                    + " AND status = 0"
                    + status;
            ps = connection.prepareStatement(query);
            ps.setString(1, activity);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUncommittedCount(): "
                    + e);
        }
        return result;
    }

    /**
     * Unpaid page of unreviewed entries, in whatever order the database returns them.
     */
    public ResultSet getUncommitted(int begin, int number) {
        String status = "AND paid = 0 ";
        return (getUncommitted(begin, number, status));
    }

    public ResultSet getPaidUncommitted(int begin, int number) {
        String status = "AND paid = 1 ";
        return (getUncommitted(begin, number, status));
    }

    /**
     * LIMIT begin, number skips begin rows and returns at most number; for example 20 and 10 give
     * rows 21 to 30. The returned ResultSet stays open and its statement is not closed here, so
     * the caller owns both; null on failure.
     */
    private ResultSet getUncommitted(int begin, int number, String status) {
        try {
            String query = "SELECT id, sentence, date, activity"
                    + " FROM entries WHERE status = 0 "
                    + status
                    + "LIMIT " + begin + ", " + number;
            PreparedStatement ps = connection.prepareStatement(query);
            return ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUncommitted(): " + e);
            return null;
        }
    }

    /**
     * Unpaid page for one activity label, sorted by sentence.
     */
    public ResultSet getUncommittedActivity(int begin, int number,
            String activity) {
        String status = "AND paid = 0 ";
        return (getUncommittedActivity(begin, number, activity, status));
    }

    public ResultSet getPaidUncommittedActivity(int begin, int number,
            String activity) {
        String status = "AND paid = 1 ";
        return (getUncommittedActivity(begin, number, activity, status));
    }

    /**
     * Sorting by sentence gives a stable page order, which triggerUpdates needs when it runs the
     * same query again.
     */
    private ResultSet getUncommittedActivity(int begin, int number,
            String activity, String status) {
        try {
            String query = "SELECT id, sentence, date, activity"
                    + " FROM entries"
                    + " WHERE activity = ?"
                    + " AND status = 0 "
                    + status
                    + "ORDER BY sentence ASC"
                    + " LIMIT " + begin + ", " + number;
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, activity);
            return ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUncommitted(): " + e);
            return null;
        }
    }

    /**
     * Applies a reviewer's decisions to the unpaid page that getUncommittedActivity showed with
     * the same begin, number and activity.
     */
    public void triggerUpdatesActivity(int begin, int number, String activity) {
        String status = "AND paid = 0 ";
        triggerUpdates(begin, number, activity, status);
    }

    /**
     * The paid counterpart of triggerUpdatesActivity.
     */
    public void triggerPaidUpdatesActivity(int begin, int number, String activity) {
        String status = "AND paid = 1 ";
        triggerUpdates(begin, number, activity, status);
    }

    /**
     * Re-runs the review page query and, for each row that has a decision parameter, applies it:
     * image entries have their file moved or deleted, accepted text may be copied into topic
     * tables, and then the status and reviewer are written.
     */
    private void triggerUpdates(int begin, int number, String activity, String status) {
        try {
            // The WHERE, ORDER BY and LIMIT must match the query that rendered the page, or the
            // ids here won't be the ones the reviewer judged.
            String query = "SELECT id, activity, form, sentence"
                    + " FROM entries"
                    + " WHERE activity = ?"
                    + " AND status = 0 "
                    + status
                    + "ORDER BY sentence ASC"
                    + " LIMIT " + begin + ", " + number;
            System.out.println(query);
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, activity);
            ResultSet rs = ps.executeQuery();
            // Rows are processed one at a time while this result set stays open; the updates below
            // use other statements on the same connection.
            while (rs.next()) {
                int id = rs.getInt("id");
                // check<id> is the learn checkbox and entry<id> the accept or reject choice, both
                // named after the row id by the review page.
                String checkWord = request.getParameter("check" + id);
                String entryStatusWord = request.getParameter("entry" + id);
                // Only 1 (accept) and -1 (reject) are acted on; any other value or a missing
                // parameter leaves the row unreviewed and untouched.
                if ((entryStatusWord == null)
                        || (!entryStatusWord.equals("-1")
                        && !entryStatusWord.equals("1"))) {
                    continue;
                }
                // For image rows the sentence column holds the file name that uploadedImage
                // stored.
                if (rs.getString("activity").equals("Images")) {
                    // Image
                    String home
                            = (String) session.getAttribute("imageUploadFilePath");
                    // The session must hold imageUploadFilePath; if it is missing, the
                    // concatenation yields a path starting with null.
                    home += "/" + rs.getString("sentence");
                    File image = new File(home);
                    // Accepted images move from the upload directory to imageRoot, where getImage
                    // points once the status is no longer 0.
                    if (entryStatusWord.equals("1")) {
                        // Image accepted; put it in the permanent directory.
                        String home2
                                = (String) session.getAttribute("imageRoot");
                        home2 += "/" + rs.getString("sentence");
                        File oldImage = image;
                        image = new File(home2);
                        oldImage.renameTo(image);
                    } else {
                        // Image rejected; delete the file.
                        image.delete();
                    }
                } else {
                    // Rejected text gets no commit update; only its status changes below.
                    if (entryStatusWord.equals("1")) {
                        // Text accepted.
                        if (checkWord != null) {
                            if (checkWord.equals("TRUE")) {
                                // Accepted and marked for learning.
                                triggerCommitUpdate(id, 1,
                                        rs.getString("activity"),
                                        rs.getString("form")
                                );
                            }
                        } else {
                            // Accepted but not marked for learning.
                            triggerCommitUpdate(id, 0, rs.getString("activity"),
                                    rs.getString("form")
                            );
                        }
                    }
                }
                // entryStatusWord can only be 1 or -1 at this point, because the check above
                // skipped every other value.
                query = "UPDATE entries SET status = '"
                        + entryStatusWord
                        + "' WHERE id = '" + id + "'";
                PreparedStatement ps2
                        = connection.prepareStatement(query);
                ps2.executeUpdate();
                ps2.close();

                // Records who reviewed the row, which the getNumReviewed counts use.
                query = "UPDATE entries SET reviewer = ?"
                        + " WHERE id = '" + id + "'";
                ps2 = connection.prepareStatement(query);
                ps2.setString(1, getUserid());
                ps2.executeUpdate();
                ps2.close();
            }
            // Closes the page query only after every row has been handled.
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.triggerUpdates(): " + e);
            e.printStackTrace();
        }
    }

    /**
     * Collects the field_text column of every row, in result order, into an array. Callers order
     * by field_index so array position i is field i; an empty result gives an empty array, and a
     * failure gives null.
     */
    private String[] getArgsFromResultSet(ResultSet rs) {
        try {
            Vector at = new Vector();
            while (rs.next()) {
                at.add(rs.getString("field_text"));
            }
            String[] result = new String[at.size()];
            for (int i = 0; i < at.size(); i++) {
                result[i] = (String) at.elementAt(i);
            }
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getArgsFromResultSet(): "
                    + e);
        }
        // Reached only after an exception.
        return null;
    }

    /**
     * Inserts every value in vals, with nothing appended.
     */
    private void doInsertQuery(String to, String[] vals) {
        doInsertQuery(to, vals, 0, vals.length, "");
    }

    /**
     * Inserts vals[start] through vals[end - 1], with nothing appended.
     */
    private void doInsertQuery(String to, String[] vals, int start, int end) {
        doInsertQuery(to, vals, start, end, "");
    }

    /**
     * Inserts every value and then appends extra as raw SQL inside the VALUES list.
     */
    private void doInsertQuery(String to, String[] vals, String extra) {
        doInsertQuery(to, vals, 0, vals.length, extra);
    }

    /**
     * Builds INSERT INTO table VALUES (0, ?, ..., extra) with one placeholder per value. For
     * example, statements with two values and extra ", 0.5" gives INSERT INTO statements VALUES
     * (0, ?, ?, 0.5). The table name is concatenated in, so callers pass fixed names, and the
     * value count must match the table's columns after the first.
     */
    private void doInsertQuery(String to, String[] vals, int start,
            int end, String extra) {
        try {
            // The leading 0 fills the first column, ahead of the caller's values.
            String insert = "INSERT INTO " + to + " VALUES (0";
            for (int i = start; i < end; i++) {
                insert += ", ?";
            }
            insert += extra;
            insert += ")";
            PreparedStatement ps = connection.prepareStatement(insert);
            for (int i = start; i < end; i++) {
                // Placeholder numbers start at 1 whatever start is; for example start 2 binds
                // vals[2] to placeholder 1.
                ps.setString(i - start + 1, vals[i]);
            }
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.doInsertQuery(): " + e);
        }
    }

    /**
     * Reads an accepted entry's fields and its author, then passes them to the update method for
     * the entry's storage label.
     */
    private void triggerCommitUpdate(int id, int learn, String activity,
            String form_number) {
        /*
         * get params
         */
        try {
            // Ordering by field_index puts text0 at position 0 and text1 at position 1, the
            // positions every update method indexes.
            String query = "SELECT field_text FROM fieldtext"
                    + " WHERE entry_id = " + id
                    + " ORDER BY field_index";

            PreparedStatement ps = connection.prepareStatement(query);

            ResultSet rs = ps.executeQuery();
            // An entry with no field rows gives an empty array, and the next line then throws; the
            // catch below logs it.
            String[] from_db = getArgsFromResultSet(rs);
            System.out.println(from_db[0]);
            rs.close();
            ps.close();

            String userid = "";
            // The author, not the reviewer, is passed on, so handlePaid checks the contributor's
            // paid status.
            query = "SELECT userid FROM entries WHERE id = " + id;
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                userid = rs.getString(1);
            }
            rs.close();
            ps.close();

            // Labels are the storage strings insertEntry wrote, such as Objects or EdSex, not the
            // display names; an unmatched label is only logged.
            if (activity.equals("Objects")) {
                updateObjects(userid, from_db, learn);
            } else if (activity.equals("Statements")) {
                updateStatements(userid, from_db, learn);
            } else if (activity.equals("Uses")) {
                updateUses(userid, from_db, learn);
            } else if (activity.equals("People")) {
                updatePeople(userid, from_db, learn);
            } else if (activity.equals("Locations")) {
                updateLocations(userid, from_db, form_number, learn);
            } else if (activity.equals("Paraphrase")) {
                updateParaphrase(userid, from_db, learn);
            } else if (activity.equals("Problems")) {
                updateProblems(userid, from_db, learn);
            } else if (activity.equals("Help")) {
                updateHelp(userid, from_db, learn);

            } else if (activity.equals("Saude")) {
                updateSaude(userid, from_db, form_number, learn);
            } else if (activity.equals("Cores")) {
                updateCores(userid, from_db, form_number, learn);
            } else if (activity.equals("EdSex")) {
                updateEducacaoSexual(userid, from_db, form_number, learn);
            } else if (activity.equals("Taxonomy")) {
                updateTaxonomy(userid, from_db, learn);
            } else {
                System.err.println("Error in csEngine.triggerCommitUpdate(): ");
            }
        } catch (Exception e) {
            System.err.println("Error in csEngine.triggerCommitUpdate(): " + e);
        }
    }

    /**
     * Copies in[start] through in[end - 1] into a new array; for example strip({a, b, c}, 0, 1)
     * gives {a}. end below start throws NegativeArraySizeException.
     */
    private String[] strip(String[] in, int start, int end) {
        String[] out = new String[end - start];
        for (int j = start; j < end; j++) {
            out[j - start] = in[j];
        }
        return out;
    }

    /**
     * Stores an accepted Objects entry as a locations row of object then room, and with learning
     * adds the object to objects.
     */
    private void updateObjects(String userid, String[] fields, int learn) {
        // strip passes only fields[0], the room, to getObjectId, and any match of it as an object
        // name ends the method before any write.
        if (getObjectId(strip(fields, 0, 1)) >= 1) {
            return;
        }
        // fields[1] is the typed object; getObjectId returns 0 when nothing matches, and only an
        // id of 1 or more stops the method.
        String[] substituto = {fields[1]};
        if (learn == 1) {
            if (!objectsExists(fields[1])) {
                doInsertQuery("objects", substituto);
            }
        }
        // Swapping to object then room matches the order updateLocations writes.
        doInsertQuery("locations", new String[]{fields[1], fields[0]});
        // Records payment against the current highest id in objects.
        handlePaid(userid, "objects");
    }

    /**
     * Adds a room to rooms unless its name is already there, and records payment against the rooms
     * table.
     */
    private void updateRooms(String userid, String[] fields, int learn) {
        if (getRoomId(strip(fields, 0, 1)) >= 1) {
            return;
        }
        if (!roomsExists(fields[1])) {
            doInsertQuery("rooms", fields);
        }
        handlePaid(userid, "rooms");
    }

    /**
     * Stores an accepted Statements entry with a fixed desire of 0.5 and, with learning, adds its
     * purpose to phrases.
     */
    private void updateStatements(String userid, String[] fields, int learn) {
        // The extra ", 0.5" fills the column after obj and prop, the desire column that
        // getStatementId and the ranged getRandomStatement filter on.
        doInsertQuery("statements", fields, ", 0.5");
        handlePaid(userid, "statements");
        // With learning, the typed purpose becomes a phrase that later problem and paraphrase
        // prompts may show.
        if (learn == 1) {
            String[] substituto = {fields[1]};
            if (!phraseExists(fields[1])) {
                doInsertQuery("phrases", substituto);
            }
        }
    }

    /**
     * Stores a new object and use pair; an existing pair stops the method before payment is
     * recorded.
     */
    private void updateUses(String userid, String[] fields, int learn) {
        if (getUseId(fields) >= 1) {
            return;
        }
        doInsertQuery("uses", fields);
        if (learn == 1) {
            String[] substituto = {fields[1]};
            if (!phraseExists(fields[1])) {
                doInsertQuery("phrases", substituto);
            }
        }
        handlePaid(userid, "uses");
    }

    /**
     * Stores a new people pair and, with learning, adds each part to people_retro for the help
     * prompt.
     */
    private void updatePeople(String userid, String[] fields, int learn) {
        if (getPeopleId(fields) >= 1) {
            return;
        }
        // A second check on the same vp1 and vp2 pair as getPeopleId, this time as a plain
        // existence test.
        if (!tuplePhrasesExists(fields)) {
            doInsertQuery("people", fields);
        }
        // Each part is checked and inserted on its own, so one part already present does not block
        // the other.
        if (learn == 1) {
            String[] substituto = {fields[0]};
            if (!verbalPhraseOneExists(substituto[0]))  {
                doInsertQuery("people_retro", substituto);
            }
            substituto = new String[]{fields[1]};
            if (!verbalPhraseTwoExists(substituto[0]))  {
                doInsertQuery("people_retro", substituto);
            }            
        }
        handlePaid(userid, "people");
    }

    /**
     * Stores a new object and room pair and, with learning, adds whichever side the user typed to
     * its lookup table.
     */
    private void updateLocations(String userid, String[] fields,
            String form_number, int learn) {
        // fields are object then room, the order getLocationId matches as obj and room.
        if (getLocationId(fields) >= 1) {
            return;
        }
        doInsertQuery("locations", fields);
        handlePaid(userid, "locations");
        // The form number says which side was typed: 1 means the room was typed and goes to rooms,
        // 0 means the object was typed and goes to objects.
        if (learn == 1) {
            String[] substituto;
            int f = Integer.parseInt(form_number);
            if (f == 1) {
                substituto = new String[]{fields[1]};
                if (!roomsExists(fields[1]))  {
                    doInsertQuery("rooms", substituto);
                }
            } else if (f == 0) {
                substituto = new String[]{fields[0]};
                if (!objectsExists(fields[0]))  {
                    doInsertQuery("objects", substituto);
                }
            } else {
                System.err.println("Error in csEngine.updateLocations: " + f);
            }
        }
    }

    /**
     * Stores every accepted problem pair, with no duplicate check, and with learning adds the
     * problem text to phrases.
     */
    private void updateProblems(String userid, String[] fields, int learn) {
        doInsertQuery("problems", fields);
        if (learn == 1) {
            String[] substituto = {fields[1]};
            if (!phraseExists(fields[1])) {
                doInsertQuery("phrases", substituto);
            }
        }
        handlePaid(userid, "problems");
    }

    /**
     * Stores every accepted help pair, with no duplicate check, and with learning adds the way of
     * helping to phrases.
     */
    private void updateHelp(String userid, String[] fields, int learn) {
        doInsertQuery("help", fields);
        handlePaid(userid, "help");
        if (learn == 1) {
            String[] substituto = {fields[1]};
            if (!phraseExists(fields[1])) {
                doInsertQuery("phrases", substituto);
            }
        }
    }

    /**
     * Stores a paraphrase only when its first phrase is already known and the pair is new;
     * otherwise nothing is written and no payment is recorded.
     */
    private void updateParaphrase(String userid, String[] fields,
            int learn) {
        // phraseExists is evaluated first, so getParaphraseId runs only for known phrases.
        if (phraseExists(fields[0]) && (getParaphraseId(fields) < 1)) {
            doInsertQuery("paraphrase", fields);
            handlePaid(userid, "paraphrase");
            if (learn == 1) {
                String[] substituto = {fields[1]};
                if (!phraseExists(fields[1])) {
                    doInsertQuery("phrases", substituto);
                }
            }
        }
    }

    /**
     * Exact match on the phrase column; true as soon as one row matches, false on failure.
     */
    private boolean phraseExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT phrase FROM phrases WHERE phrase = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.phraseExists(): " + e);
        }
        return result;
    }

    /**
     * Checks people_retro for an exact vp1 match.
     */
    private boolean verbalPhraseOneExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM people_retro WHERE vp1 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.phraseExists(): " + e);
        }
        return result;
    }

    /**
     * Matches the given text against the vp1 column of people_retro.
     */
    private boolean verbalPhraseTwoExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM people_retro WHERE vp1 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.phraseExists(): " + e);
        }
        return result;
    }

    /**
     * Checks the people table for the exact vp1 and vp2 pair taken from text[0] and text[1].
     */
    private boolean tuplePhrasesExists(String[] text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT * FROM people WHERE vp1 = ? "
                    + "AND vp2 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text[0]);
            ps.setString(2, text[1]);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.phraseExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on objects.name; it gates the inserts that feed getRandomObject.
     */
    private boolean objectsExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT name FROM objects WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.objectsExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on rooms.name; it gates the inserts that feed getRandomRoom.
     */
    private boolean roomsExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT name FROM rooms WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.roomsExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on saude_qualidade.name, used before learned form 5 answers are added.
     */
    private boolean saudeQualidadeExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT name FROM saude_qualidade WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.saudeQualidadeExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on saude_acao.name, used before the many updateSaude inserts into that table.
     */
    private boolean saudeAcaoExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT name FROM saude_acao WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.saudeAcaoExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on doenca_sint.descri, the column getRandomSaudeDoenca reads.
     */
    private boolean saudeDoencaExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT descri FROM doenca_sint WHERE descri = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.saudeAcaoExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on saude_objeto.name.
     */
    private boolean saudeObjetoExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT name FROM saude_objeto WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.saudeObjetoExists(): " + e);
        }
        return result;
    }

    /**
     * Exact match on steps.step.
     */
    private boolean stepExists(String text) {
        PreparedStatement ps;
        boolean result = false;
        try {
            String query = "SELECT id FROM steps WHERE step = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.stepExists(): " + e);
        }
        return result;
    }

    /**
     * For paid users, records which row of which table came from their entry, using the table's
     * highest id at the moment of the call.
     */
    private void handlePaid(String userid, String table) {
        if (!isPaid(userid)) {
            return;
        }
        PreparedStatement ps;
        try {
            // MAX(id) stands for the row just inserted, so callers must call this after their
            // insert.
            int id = getMax(table);
            // The id is an int from getMax and the other two values are bound, so only the number
            // is concatenated.
            String query = "INSERT INTO paid VALUES (0, ?, ?, " + id + ")";
            ps = connection.prepareStatement(query);
            ps.setString(1, userid);
            ps.setString(2, table);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.handlePaid(): " + e);
        }
    }

    /**
     * Highest id in a table whose name is concatenated into the query; 0 on failure.
     */
    private int getMax(String table) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query =
                    "SELECT MAX(id) FROM " + table;
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                // MAX over an empty table is SQL NULL, and getInt returns 0 for NULL, so an empty
                // table gives 0.
                result = rs.getInt(1);
            }

            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.updateTasks(): " + e);
        }
        return result;
    }

    /**
     * The session attribute set at login; null when none is set.
     */
    private String getUserid() {
        return (String) session.getAttribute("userid");
    }

    // 'Empty' refers to an empty string.
    private boolean containsEmpty(String[] ss) {
        for (int i = 0; i < ss.length; i++) {
            // An element that is null would throw here; getArgs never produces one.
            if (ss[i].length() < 1) {
                return true;
            }
        }
        return false;
    }

    // Get the newest ID of the current user's entries that match the sentence.
    private int getEntryId(String sentence) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM entries"
                    + " WHERE sentence LIKE ?"
                    + " AND userid = ?";
            ps = connection.prepareStatement(query);
            // The %...% pattern matches any sentence that contains the text, and MAX(id) keeps the
            // newest, which is the row insertEntry just wrote as long as ids grow. Percent or
            // underscore characters in the text act as wildcards.
            ps.setString(1, "%" + sentence + "%");
            ps.setString(2, getUserid());
            rs = ps.executeQuery();
            // No match gives MAX(id) as NULL, which getInt returns as 0.
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getEntryId(): " + e);
        }
        return result;
    }

    /**
     * The id getters below share one shape: MAX(id) over exact matches, and 0 when nothing matches
     * or the query fails, so callers treat an id of 1 or more as present. This one matches args[0]
     * against objects.name.
     */
    private int getObjectId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM objects WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            rs = ps.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getObjectId(): " + e);
        }
        return result;
    }

    /**
     * Matches args[0] against rooms.name.
     */
    private int getRoomId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM rooms WHERE name = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRoomId(): " + e);
        }
        return result;
    }

    /**
     * The table name is concatenated in, and args[0] is matched against its task column.
     */
    private int getTaskId(String table, String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM " + table
                    + " WHERE task = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getTaskId(): " + e);
        }
        return result;
    }

    /**
     * Matches all four columns obj, location, generalizes and original against args[0] to args[3];
     * it needs at least four arguments.
     */
    private int getGeneralizationId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM generalization"
                    + " WHERE obj = ?"
                    + " AND location = ?"
                    + " AND generalizes = ?"
                    + " AND original = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            ps.setString(3, args[2]);
            ps.setString(4, args[3]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getGeneralizationId(): " + e);
        }
        return result;
    }

    /**
     * Matches the vp1 and vp2 pair in people.
     */
    private int getPeopleId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM people"
                    + " WHERE vp1 = ?"
                    + " AND vp2 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getPeopleId(): " + e);
        }
        return result;
    }

    /**
     * Matches obj and prop as bound values; desire is written into the SQL as a quoted decimal
     * string, so 0.5 becomes desire = "0.5".
     */
    private int getStatementId(String[] args, double desire) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM statements"
                    + " WHERE obj = ?"
                    + " AND prop = ?"
                    + " AND desire = \"" + desire + "\"";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getStatementId(): " + e);
        }
        return result;
    }

    /**
     * Matches obj against args[0] and vp against args[1] in uses.
     */
    private int getUseId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM uses"
                    + " WHERE obj = ?"
                    + " AND vp = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUseId(): " + e);
        }
        return result;
    }

    /**
     * Matches obj against args[0] and room against args[1] in locations.
     */
    private int getLocationId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM locations WHERE obj = ?"
                    + " AND room = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getLocationId(): " + e);
        }
        return result;
    }

    /**
     * Matches phrase1 and phrase2 in paraphrase, in the order updateParaphrase stores them.
     */
    private int getParaphraseId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM paraphrase"
                    + " WHERE phrase1 = ?"
                    + " AND phrase2 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getParaphraseId(): " + e);
        }
        return result;
    }

    /**
     * Matches one phrase in phrases.
     */
    private int getPhraseId(String phrase) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM phrases"
                    + " WHERE phrase = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, phrase);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getPhraseId(): " + e);
        }
        return result;
    }

    /**
     * Matches one phrase in unreviewedphrases.
     */
    private int getUnreviewedPhraseId(String phrase) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM unreviewedphrases"
                    + " WHERE phrase = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, phrase);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUnreviewedPhraseId(): " + e);
        }
        return result;
    }

    /**
     * Matches the obj1 and obj2 pair in proximity.
     */
    private int getProximityId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM proximity"
                    + " WHERE obj1 = ?"
                    + " AND obj2 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getProximityId(): " + e);
        }
        return result;
    }

    /**
     * Matches all four columns of causes and needs four arguments.
     */
    private int getCauseId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            // Shorter input is reported and returns 0 before any query runs.
            if (args.length < 4) {
                System.err.println("Error in csEngine.getCauseId(): "
                        + "Only passed " + args.length + " arguments, expected 4");
                return 0;
            }
            String query = "SELECT MAX(id) FROM causes"
                    + " WHERE obj1 = ?"
                    + " AND prop1 = ?"
                    + " AND obj2 = ?"
                    + " AND prop2 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            ps.setString(3, args[2]);
            ps.setString(4, args[3]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getCauseId(): " + e);
        }
        return result;
    }

    /**
     * Matches the four columns of desires against args[0] to args[3]; fewer than four arguments
     * throws, and the catch turns that into 0.
     */
    private int getDesireId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM desires"
                    + " WHERE obj1 = ?"
                    + " AND prop1 = ?"
                    + " AND obj2 = ?"
                    + " AND prop2 = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            ps.setString(3, args[2]);
            ps.setString(4, args[3]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getDesireId(): " + e);
        }
        return result;
    }

    /**
     * Matches one context in contexts.
     */
    private int getContextId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM contexts"
                    + " WHERE context = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getContextId(): " + e);
        }
        return result;
    }

    /**
     * Matches the action and object pair in actionobjects.
     */
    private int getActionObjectId(String[] args) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM actionobjects"
                    + " WHERE action = ?"
                    + " AND object = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, args[0]);
            ps.setString(2, args[1]);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getActionObjectId(): " + e);
        }
        return result;
    }

    /**
     * True when the user appears in paidusers; a null user or a failed query gives false.
     */
    private boolean isPaid(String userid) {
        boolean result = false;
        PreparedStatement ps;
        ResultSet rs;
        try {
            String query = "SELECT userid FROM paidusers"
                    + " WHERE userid = ?";
            ps = connection.prepareStatement(query);
            ps.setString(1, userid);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.isPaidUser(): " + e);
        }
        return result;
    }

    /**
     * Accepts exactly the keys of activityDescription, so both activity names and theme names
     * count as valid.
     */
    public static boolean isValidActivity(String at) {
        return activityDescription.containsKey(at);
    }

    /**
     * Removes anything between < and >, tags included, and turns newlines into spaces. For example
     * a<b>c gives the tokens a, <, b, > and c, and the result is ac.
     */
    public static String trim(String in) {
        // The true flag returns < and > as their own tokens, which lets the loop recognise where a
        // tag starts.
        StringTokenizer st = new StringTokenizer(in, "<>", true);
        String out = "";
        try {
            // The loop has no exit test: it ends when nextToken runs out and throws
            // NoSuchElementException, which the empty catch absorbs. An empty input throws on the
            // first call and returns an empty string.
            for (String s = st.nextToken(); true; s = st.nextToken()) {
                // On <, the next two tokens are dropped, taken as the tag body and its closing >.
                if (s.equals("<")) {
                    st.nextToken();
                    st.nextToken();
                    s = "";
                }
                out += s;
            }
        } catch (NoSuchElementException nsex) {
        }
        // Applied after the tags are removed, so line breaks inside tags are gone already.
        out = out.replace('\n', ' ');
        return out;
    }

    /**
     * Puts the hidden activity_type and form_number inputs ahead of the form text; doLearning
     * refuses a submission that lacks either.
     */
    private String getCompleteForm(String text, String activity_type, String form_number) {
        text = getHiddenBinding("activity_type", activity_type) + "\n"
                + getHiddenBinding("form_number", form_number) + "\n" + text;
        return text;
    }

    /**
     * Converts the form number to its decimal string.
     */
    private String getCompleteForm(String text, String activity_type, int form_number) {
        return (getCompleteForm(text, activity_type, Integer.toString(form_number)));
    }

    /**
     * Returns a hidden input whose name is item, so the value comes back as a request parameter
     * under that name; the value is inserted as given.
     */
    private static String getHiddenBinding(String item, String value) {
        return "<input type=\"hidden\" name=\""
                + item + "\" value=\"" + value + "\">";
    }

    /**
     * Reads text0 to text(numArgs - 1) from the request; a missing parameter becomes an empty
     * string, which containsEmpty rejects.
     */
    private String[] getArgs(int numArgs) {
        String[] args = new String[numArgs];
        for (int i = 0; i < args.length; i++) {
            String label = "text" + i;
            // Reads both typed inputs and hidden bindings, since both use the textN names.
            String response = request.getParameter(label);
            if (response == null) {
                args[i] = "";
            } else {
                // Single quotes and periods become spaces; the result is trimmed and lowercased.
                args[i] = response.replace('\'', ' ');
                args[i] = args[i].replace('.', ' ');
                // Worked example: " Sala.De ESTAR " becomes " Sala De ESTAR ", then "Sala De
                // ESTAR" after trim, then "sala de estar".
                args[i] = args[i].trim().toLowerCase();
            }
        }
        return args;
    }

    /*
     * DB CALLS
     */
    private String getFormNumber() {
        // Raw string from the hidden input; callers parse it with Integer.parseInt and pass it to
        // insertEntry unchanged.
        return request.getParameter("form_number");
    }

    /**
     * Loads one statement by id. An unknown id gives an object with id 0 and null texts, and a
     * failure gives null.
     */
    private csStatement getStatement(int id) {
        PreparedStatement ps;
        ResultSet rs;
        csStatement result = null;
        try {
            String query = "SELECT obj, prop FROM statements WHERE id = \"" + id + "\"";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            // Created before the row check, so a missing row still returns a non-null object.
            result = new csStatement();
            if (rs.next()) {
                result.id = id;
                result.obj = rs.getString(1);
                result.prop = rs.getString(2);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getStatement(): " + e);
            return null;
        }
        return result;
    }

    /**
     * One random distinct object name, or computador when the table is empty or the query fails.
     */
    private String getRandomObject() {
        String result = "computador";
        try {
            PreparedStatement ps;
            ResultSet rs;
            String query = "SELECT DISTINCT name FROM objects ORDER BY RAND()"
                    + " LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomObject(): " + e);
        }
        return result;
    }

    // Builds a random "#RRGGBB" color code.
    private String getRandomCor() {
        // Builds # followed by six random hex digits; for example the draws 1, 10, 3, 15, 0 and 9
        // give #1A3F09.
        try {
            String alphanum = "#";
            for (int i = 0; i < 6; i++) {
                int hex = generator.nextInt(16);
                // Values 10 to 15 map to the letters A to F, and 0 to 9 are appended as digits.
                if (hex > 9) {
                    String s;
                    switch (hex) {
                        case 10:
                            s = "A";
                            break;
                        case 11:
                            s = "B";
                            break;
                        case 12:
                            s = "C";
                            break;
                        case 13:
                            s = "D";
                            break;
                        case 14:
                            s = "E";
                            break;
                        case 15:
                            s = "F";
                            break;
                        default:
                            s = "0";
                    }
                    alphanum += "" + s;
                } else {
                    alphanum += "" + hex;
                }
            }
            return alphanum;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomCor(): " + e);
        }
        // Reached only after an exception.
        return "#000000";
    }

    /**
     * One random vp1 from people_retro, or a fixed phrase when the table is empty or the query
     * fails.
     */
    private String getRandomHelpPhrase() {
        String result = "estão com sono";
        try {
            PreparedStatement ps;
            ResultSet rs;
            String query
                    = "SELECT vp1 FROM people_retro "
                    + "ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomHelpPhrase(): " + e);
        }
        return result;
    }

    /**
     * One random context among rows with id below 1501. An empty result keeps the first default
     * and a failure returns a different fixed word.
     */
    private String getRandomContext() {
        PreparedStatement ps;
        ResultSet rs;
        String result = "evitar prejuízo";
        try {
            String query
                    = "SELECT context FROM contexts"
                    + " WHERE id < 1501"
                    + " ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomContext(): " + e);
            return "computador";
        }
        return result;
    }

    /**
     * Returns an action and object pair; the array's two slots stay null if the query fails.
     */
    private String[] getRandomActionObject() {
        String[] result = new String[2];
        try {

            PreparedStatement ps;
            ResultSet rs;
            // Defaults used when the query returns no row.
            String action = "derramar";
            String object = "café";
            String query = "SELECT action, object FROM actionobjects"
                    + " WHERE id < 1501"
                    + " ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                action = rs.getString(1);
                object = rs.getString(2);
            }
            rs.close();
            ps.close();
            result[0] = action;
            result[1] = object;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomActionObject(): " + e);
        }
        return result;
    }

    /**
     * A coin flip chooses between the phrases table and saude_acao; the default phrase is kept
     * when the chosen table is empty or the query fails.
     */
    private String getRandomPhrase() {
        PreparedStatement ps;
        ResultSet rs;
        String result = "cuidar de um doente";
        try {
            // nextInt(2) returns only 0 or 1, so the default branch is never taken.
            switch (generator.nextInt(2)) {
                case 0:
                    String query
                            = "SELECT phrase FROM phrases "
                            + "ORDER BY RAND() LIMIT 1";
                    ps = connection.prepareStatement(query);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        result = rs.getString(1);
                    }
                    ps.close();
                    rs.close();
                    break;
                case 1:
                    query
                            = "SELECT name FROM saude_acao "
                            + "ORDER BY RAND() LIMIT 1";
                    ps = connection.prepareStatement(query);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        result = rs.getString(1);
                    }
                    ps.close();
                    rs.close();
                    break;
                default:
                    result = "cuidar de um doente";
                    break;
            }
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomPhrase(): " + e);
        }
        return result;
    }

    /**
     * One random step that does not contain the words and or or surrounded by spaces, or a fixed
     * step.
     */
    private String getRandomStep() {
        PreparedStatement ps;
        ResultSet rs;
        String result = "pegar comida da geladeira";
        try {
            // The LIKE patterns put spaces around the words, so steps containing strings like band
            // still qualify.
            String query
                    = "SELECT step FROM steps"
                    + " WHERE step NOT LIKE '% and %'"
                    + " AND step NOT LIKE '% or %'"
                    + " ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomStep(): " + e);
        }
        return result;
    }

    /**
     * Picks a random file name in a directory. The directory must exist and hold at least one
     * entry: a missing directory gives a null list and an empty one makes nextInt(0) throw
     * IllegalArgumentException.
     */
    private static String getRandomPictureName(String dir) {
        File dirFile = new File(dir);
        String[] files = dirFile.list();
        int i = generator.nextInt(files.length);
        String result = files[i];
        return result;
    }

    /**
     * Image tag for a file under the host stored in the session, fixed at 200 pixels wide.
     */
    private String getPictureHTML(String filename) {
        String result = "<img src=\""
                + session.getAttribute("host")
                + "/images/objects/" + filename
                + "\" width=200 alt=\".\" border=0>"
                + "<p>";
        return result;
    }

    /**
     * Same random pick as getRandomPictureName, returned as an image tag with a root-relative path
     * instead of the session host.
     */
    private static String getRandomPicture(String dir) {
        File dirFile = new File(dir);
        String[] files = dirFile.list();
        int i = generator.nextInt(files.length);
        String result = "<img src=\"/images/objects/" + files[i]
                + "\" width=200 alt=\".\" border=0>"
                + "<p>";
        return result;
    }

    /**
     * One random statement, or a fixed default statement when the table is empty; null on failure.
     */
    private csStatement getRandomStatement() {
        PreparedStatement ps;
        ResultSet rs;
        csStatement result = null;
        try {
            String query = "SELECT id, obj, prop FROM statements ORDER BY RAND() LIMIT 1;";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery(query);
            // The object is created with defaults before the row check, so an empty table returns
            // those defaults rather than null.
            result = new csStatement();
            result.id = 0;
            result.obj = "xícara de café";
            result.prop = "quente";
            if (rs.next()) {
                result.id = rs.getInt(1);
                result.obj = rs.getString(2);
                result.prop = rs.getString(3);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomStatement(): " + e);
            return null;
        }
        return result;
    }

    /**
     * One random statement whose desire lies within the given range, or null when none does or the
     * query fails.
     */
    private csStatement getRandomStatement(double lower, double higher) {
        PreparedStatement ps;
        ResultSet rs;
        csStatement result = null;
        // Widening each bound by 0.0001 lets values equal to a bound pass the strict comparisons;
        // for example lower and higher both 0.5 select desire between 0.4999 and 0.5001.
        lower -= .0001;
        higher += .0001;
        try {
            String query = "SELECT id, obj, prop FROM statements"
                    + " WHERE desire > " + lower
                    + " AND desire < " + higher
                    + " ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            // Unlike the no-argument version, an empty result returns null rather than a default.
            if (rs.next()) {
                result = new csStatement();
                result.id = rs.getInt(1);
                result.obj = rs.getString(2);
                result.prop = rs.getString(3);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomStatement(): " + e);
            return null;
        }
        return result;
    }

    /**
     * Picks an activity with the probabilities in activitiesDistribution by walking cumulative
     * sums.
     */
    public static String getRandomActivity() {
        // percent runs from 1 to 100, so each point matches 1 percent of the total weight of 100.
        int percent = generator.nextInt(100) + 1;
        int currentPoint = 0;
        int i = -1;
        // For percent 31 the sums go 14, 22, 30, then 43, which stops at i = 3, Usos; percent 100
        // reaches the last bucket, Ajuda. The second condition keeps i inside the array.
        while ((currentPoint < percent)
                && (i < activitiesDistribution.length - 1)) {
            i++;
            currentPoint += activitiesDistribution[i];
        }
        // The while loop always runs at least once because percent is at least 1, so i is never -1
        // here.
        return activities[i];
    }

    /**
     * One random room name, or sala de estar when the table is empty or the query fails.
     */
    public String getRandomRoom() {
        String result = "sala de estar";
        try {
            PreparedStatement ps;
            ResultSet rs;

            String query = "SELECT name FROM rooms"
                    + " ORDER BY RAND() LIMIT 1";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomRoom(): " + e);
        }
        return result;
    }

    /**
     * A random object wrapped in the highlight tags, for display only.
     */
    private String getRandomHighlightedObject() {
        String result = getRandomObject();
        return hl(result);
    }

    /*
     * VISUAL POST
     */
    /*
     * This puts a box to fill in where text will go.
     */
    private static String getFillin(String target) {
        // Empty text box 15 characters wide whose name is the textN field getArgs will read.
        return "<input type=\"text\" name=\"" + target
                + "\" value=\"\" size=15>";
    }

    /**
     * Same as getFillin but 30 characters wide.
     */
    private static String getLongFillin(String target) {
        return "<input type=\"text\" name=\"" + target
                + "\" value=\"\" size=30>";
    }

    /*
     * This puts a box to fill in where text will go and already fills it
     * with something.  The user can still change this text.
     */
    private static String getFillin(String target, String value) {
        // The prefilled value is inserted as given into the value attribute.
        return "<input type=\"text\" name=\"" + target
                + "\" value=\"" + value + "\" size=15>";
    }

    /*
     * Returns a highlighted (font) version of the string
     */
    private static String hl(String item) {
        // Font tag wrapper used only for display; hidden fields and stored sentences carry the
        // plain text.
        return beginHighlight + item + endHighlight;
    }


    /**
     * Counts the session user's entries on the engine's own connection.
     */
    public int getNumEntered() {
        return (getNumEntered(connection,
                (String) session.getAttribute("userid")));
    }

    /**
     * For the session's own user, status above -0.5 counts pending and accepted entries; for
     * anyone else only accepted entries, status 1, count. Rejected entries, status -1, are never
     * counted.
     */
    public int getNumEntered(Connection conn, String user) {
        PreparedStatement ps;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE ";
            String status = "status ";
            // Compares with the session user, so a session without a userid throws here and the
            // catch returns 0.
            if (getUserid().equals(user)) {
                status += " > -0.5";
            } else {
                status += " = 1";
            }
            query += status
                    + " AND userid = ?";
            ps = conn.prepareStatement(query);
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumEntered(): " + e);
        }
        return result;
    }

    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every instance.
     */
    public static String[] getActivities() {
        return activities;
    }

    public static String[] getThemes1() {
        return themes1;
    }

    public static String[] getThemes2() {
        return themes2;
    }

    public static String[] getLabelRevisionThemes() {
        return labelRevisionThemes;
    }

    public static String[] getLabelRevisionActivities() {
        return labelRevisionActivities;
    }

    /**
     * The request's activity if it is a valid name, otherwise a random activity from
     * getRandomActivity.
     */
    public String getActivityType() {
        String activity_type = request.getParameter("activity_type");
        if ((activity_type == null) || (activity_type.length() < 1)
                || !isValidActivity(activity_type)) {
            activity_type = getRandomActivity();
        }
        return activity_type;
    }

    /**
     * Like getActivityType, but a valid activity is also replaced by a random one with probability
     * 1/5.
     */
    public String getPossiblyRandomActivityType() {
        String activity_type = request.getParameter("activity_type");
        if ((activity_type == null) || (activity_type.length() < 1)
                || !isValidActivity(activity_type)
                || (0 == (generator.nextInt(5)))) {
            activity_type = getRandomActivity();
        }
        return activity_type;
    }

    /**
     * Like getPossiblyRandomActivityType, but the chance of replacing a valid activity is 1/3.
     */
    public String getRandomActivityType() {
        String activity_type = request.getParameter("activity_type");
        if ((activity_type == null) || (activity_type.length() < 1)
                || !isValidActivity(activity_type)
                || (0 == (generator.nextInt(3)))) {
            activity_type = getRandomActivity();
        }
        return activity_type;
    }

    /**
     * Never null: a missing parameter becomes an empty string.
     */
    public String getSearchString() {
        String search_string = request.getParameter("search_string");
        if (search_string == null) {
            search_string = "";
        }
        return search_string;
    }

    // The search pattern is bound as the first query parameter.
    private String getSearchQuery(int begin, int number) {
        // Padding the sentence with spaces and binding % word % matches whole words only: casa
        // matches a casa é but not casamento, and a word at either end of the sentence still
        // matches.
        String query = "SELECT id, userid AS author, sentence"
                + " FROM entries WHERE CONCAT(' ', sentence, ' ') LIKE ?"
                + " AND status = 1";
        // Users not in paidusers see only unpaid entries; paid users see both.
        if (!isPaid(getUserid())) {
            query += " AND paid = 0";
        }
        // Entries stored under the EdSex label are hidden from users whose age field is 12.
        if (isChild()) {
            query += " AND activity != \"EdSex\"";
        }
        // begin and number are ints, so the LIMIT clause is built from numbers only.
        query += " LIMIT " + begin + ", " + number;
        return query;
    }

    /**
     * Binds the padded search pattern and returns an open ResultSet whose statement the caller
     * must close; null on failure.
     */
    public ResultSet getSearch(String search_string, int begin, int number) {
        try {
            String query = getSearchQuery(begin, number);
            PreparedStatement ps = connection.prepareStatement(query);
            // A search string containing % or _ widens the match, because LIKE treats both as
            // wildcards.
            ps.setString(1, "% " + search_string + " %");
            return ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getSearch(): " + e);
            return null;
        }
    }

    // The search pattern is bound as the first query parameter.
    private String getSearchCountQuery() {
        String result = "SELECT "
                + "COUNT('sentence') "
                + "FROM entries "
                + "WHERE CONCAT(' ', sentence, ' ') LIKE ? "
                + "AND status >= 0.5";
        if (!isPaid(getUserid())) {
            result += " AND paid = 0";
        }
        return result;
    }

    /**
     * Number of matches for the same whole-word pattern; 0 on failure.
     */
    public int getSearchCount(String search_string) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = getSearchCountQuery();
            ps = connection.prepareStatement(query);
            ps.setString(1, "% " + search_string + " %");
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getSearchCount(): " + e);
        }
        return result;
    }

    /**
     * A missing or empty page_start means the first page; a non-numeric value throws
     * NumberFormatException to the caller.
     */
    public int getPageStart() {
        String page_start_string = request.getParameter("page_start");
        if ((page_start_string == null) || (page_start_string.length() < 1)) {
            return 0;
        }
        return Integer.parseInt(page_start_string);
    }

    /**
     * The contributer parameter if given, otherwise the logged-in user.
     */
    public String getContributer() {
        String user = request.getParameter("contributer");
        if (user == null) {
            user = (String) session.getAttribute("userid");
        }
        return user;
    }

    // The user is bound as the first query parameter.
    private String getContributionsQuery(String user, int begin, int number) {
        String query = "SELECT id, date, sentence, activity"
                + " FROM entries"
                + " WHERE userid = ?";
        String status = "status ";
        if (getUserid().equals(user)) {
            status += " > -0.5";
        } else {
            status += " = 1";
        }
        query += " AND " + status;
        query += " LIMIT " + begin + ", " + number;
        return query;
    }

    /**
     * Returns an open ResultSet with the user's visible entries; the caller owns it and its
     * statement, and gets null on failure.
     */
    public ResultSet getContributions(String user, int begin, int number) {
        try {
            String query = getContributionsQuery(user, begin, number);
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, user);
            return ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getContributions(): " + e);
            return null;
        }
    }

    /**
     * Counts the same rows getContributions pages through.
     */
    public int getContributionCount(String user) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?";
            String status = "status ";
            if (getUserid().equals(user)) {
                status += " > -0.5";
            } else {
                status += " = 1";
            }
            query += " AND " + status;
            ps = connection.prepareStatement(query);
            ps.setString(1, user);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getContributionCount(): " + e);
        }
        return result;
    }

    /**
     * Lists admins by how many entries they reviewed, most first; admins with no reviewed entries
     * do not appear because the join needs at least one match.
     */
    public List getUserids(String activity) {

        PreparedStatement ps;
        ResultSet rs;
        List results = new ArrayList();
        try {
            String query = "SELECT admins.userid, count(entries.reviewer) as num "
                    + " FROM admins, entries "
                    + "where entries.reviewer=admins.userid "
                    + "group by admins.userid order by num desc";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                results.add(rs.getString(1));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getUserids(): " + e);
        }
        return results;


    }

    // Number of unpaid entries the current user has reviewed.
    public int getNumReviewed() {
        return (getNumReviewed(getUserid()));
    }

    /**
     * Counts unpaid entries whose reviewer column, written by triggerUpdates, is this user.
     */
    public int getNumReviewed(String reviewer) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE reviewer = ?"
                    + " AND paid = 0";
            ps = connection.prepareStatement(query);
            ps.setString(1, reviewer);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumReviewed(): " + e);
        }
        return result;
    }

    public int getNumPaidReviewed() {
        return (getNumPaidReviewed(getUserid()));
    }

    /**
     * Counts paid entries reviewed by this user.
     */
    public int getNumPaidReviewed(String reviewer) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE reviewer = ?"
                    + " AND paid = 1";
            ps = connection.prepareStatement(query);
            ps.setString(1, reviewer);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumPaidReviewed(): " + e);
        }
        return result;
    }

    // Number of unpaid entries the current user has reviewed and accepted.
    public int getNumReviewedAccepted() {
        return (getNumReviewedAccepted(getUserid()));
    }

    /**
     * Counts unpaid entries this reviewer reviewed that now have status 1.
     */
    public int getNumReviewedAccepted(String reviewer) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE reviewer = ?"
                    + " AND paid = 0"
                    + " AND status = 1";
            ps = connection.prepareStatement(query);
            ps.setString(1, reviewer);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumReviewedAccepted(): " + e);
        }
        return result;
    }

    // Number of paid entries the current user has reviewed and accepted.
    public int getNumPaidReviewedAccepted() {
        return (getNumPaidReviewedAccepted(getUserid()));
    }

    /**
     * Counts paid entries this reviewer reviewed that now have status 1.
     */
    public int getNumPaidReviewedAccepted(String reviewer) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE reviewer = ?"
                    + " AND paid = 1"
                    + " AND status = 1";
            ps = connection.prepareStatement(query);
            ps.setString(1, reviewer);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumPaidReviewedAccepted(): " + e);
        }
        return result;
    }

    /**
     * Counts the user's accepted entries, status 1, across all activities.
     */
    public int getNumApproved(String user) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = 1";
            query += status;
            ps = connection.prepareStatement(query);
            ps.setString(1, user);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumApproved(): " + e);
        }
        return result;
    }

    /**
     * Gives the same count as getNumApproved(String), preparing its own statement on the engine's
     * connection.
     */
    public int getNumApproved(String user, PreparedStatement ps) {
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = 1";
            query += status;
            PreparedStatement st = connection.prepareStatement(query);
            st.setString(1, user);
            rs = st.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumApproved(): " + e);
        }
        return result;
    }

    /**
     * Counts the user's accepted entries under the Tasks label.
     */
    public int getNumStarApproved(String user) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = 1 AND activity = 'Tasks'";
            query += status;
            ps = connection.prepareStatement(query);
            ps.setString(1, user);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumStarApproved(): " + e);
        }
        return result;
    }

    /**
     * Same count as getNumStarApproved(String), on a statement prepared here.
     */
    public int getNumStarApproved(String user, PreparedStatement ps) {
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = 1 AND activity = 'Tasks'";
            query += status;
            PreparedStatement st = connection.prepareStatement(query);
            st.setString(1, user);
            rs = st.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumStarApproved(): " + e);
        }
        return result;
    }

    /**
     * Counts the user's entries still waiting for review, status 0.
     */
    public int getNumUnderReview(String user) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = 0";
            query += status;
            ps = connection.prepareStatement(query);
            ps.setString(1, user);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumUnderReview(): " + e);
        }
        return result;
    }

    /**
     * Same count as getNumUnderReview(String), on a statement prepared here.
     */
    public int getNumUnderReview(String user, PreparedStatement ps) {
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = 0";
            query += status;
            PreparedStatement st = connection.prepareStatement(query);
            st.setString(1, user);
            rs = st.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumUnderReview(): " + e);
        }
        return result;
    }

    /**
     * Counts the user's rejected entries, status -1.
     */
    public int getNumRejected(String user) {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries"
                    + " WHERE userid = ?"
                    + " AND ";
            String status = "status = -1";
            query += status;
            ps = connection.prepareStatement(query);
            ps.setString(1, user);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumRejected(): " + e);
        }
        return result;
    }

    /**
     * A missing or empty contribution_id gives 0; a non-numeric value throws
     * NumberFormatException.
     */
    public int getContributionId() {
        String contribution_id_string = request.getParameter("contribution_id");
        if ((contribution_id_string == null) || (contribution_id_string.length() < 1)) {
            return 0;
        }
        return Integer.parseInt(contribution_id_string);
    }

    /**
     * Builds a map from lowercased userid to three counts, sorted by userid: index 0 ends as
     * entries with status above -1 minus pending ones, index 1 is pending and index 2 is accepted.
     * With only the statuses -1, 0 and 1, a user with 3 pending, 5 accepted and 2 rejected entries
     * gets 5, 3 and 5.
     */
    public TreeMap getContributions(int begin) {
        Map contributions = new HashMap();
        PreparedStatement ps;
        TreeMap result = null;
        try {
            // The first pass creates one array per user with entries above status -1; the later
            // passes only update existing arrays.
            String query = "SELECT entries.userid, count(*),users.first_name"
                    + " FROM entries,users"
                    + " WHERE status > -1"
                    + " AND entries.userid = users.userid"
                    + " GROUP BY entries.userid ORDER BY users.first_name DESC";
            ps = connection.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Keys are lowercased so that the later passes find the same array whatever case
                // the database returns.
                String userid = rs.getString(1).toLowerCase();
                int nentries = rs.getInt(2);
                int[] value = new int[3];
                value[0] = nentries;
                value[1] = 0;
                value[2] = 0;
                contributions.put(userid, value);
            }
            rs.close();
            ps.close();
            query = "SELECT entries.userid, count(*),users.first_name "
                    + "FROM entries,users "
                    + "WHERE status =0 "
                    + "AND entries.userid = users.userid "
                    + "GROUP BY entries.userid ORDER BY users.first_name DESC";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                String userid = rs.getString(1).toLowerCase();
                int nunreviewed = rs.getInt(2);
                // Every user with a pending entry already has an array from the first pass, since
                // status 0 is above -1.
                int[] value = (int[]) contributions.get(userid);
                value[1] = nunreviewed;
                // Removing pending entries leaves the reviewed count in index 0.
                value[0] -= nunreviewed;
            }
            rs.close();
            ps.close();
            // The third pass fills index 2 with accepted entries only.
            query = "SELECT entries.userid, count(*),users.first_name"
                    + " FROM entries,users"
                    + " WHERE status = 1"
                    + " AND entries.userid = users.userid"
                    + " GROUP BY entries.userid ORDER BY users.first_name DESC";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                String userid = rs.getString(1).toLowerCase();
                int naccepted = rs.getInt(2);
                int[] value = (int[]) contributions.get(userid);
                value[2] = naccepted;
            }
            rs.close();
            ps.close();
            // Copying into a TreeMap orders the users by their lowercased userid; a failure
            // anywhere returns null.
            result = new TreeMap(contributions);
        } catch (Exception e) {
            System.err.println("Error in csEngine.getContributions(): " + e);
        }
        return result;
    }

    /**
     * Turns a stored sentence into one search link per word, skipping the colour swatch markup
     * that doLearningCores embeds.
     */
    public String getContributionSentence(int id) {
        PreparedStatement ps;
        ResultSet rs;
        try {
            String query = "SELECT sentence FROM entries WHERE id = \""
                    + id + "\"";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            String sentence = "";
            String result = "";
            if (rs.next()) {
                sentence = rs.getString(1);
            }
            rs.close();
            ps.close();
            // Splits on whitespace, so the HTML attributes of a swatch arrive as separate tokens.
            StringTokenizer st = new StringTokenizer(sentence.trim());
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // A swatch starts with the token <table; the inner loop discards tokens up to the
                // standalone </td></tr></table> token that doLearningCores' spacing produces.
                if (token.equals("<table")) {
                    // If that closing token never appears, nextToken throws
                    // NoSuchElementException, and the outer catch returns an empty string.
                    while (!token.equals("</td></tr></table>")) {
                        token = st.nextToken();
                    }
                    // Takes the first word after the swatch, which the code below then turns into
                    // a link.
                    token = st.nextToken();
                }
                // The token is URL-encoded as UTF-8 for the link target and HTML-escaped for the
                // visible text; the session attribute search gives the base address.
                result += "<a href = \""
                        + session.getAttribute("search")
                        + "?search_string=" + URLEncoder.encode(token, "UTF-8")
                        + "\">" + escapeHtml(token) + "</a> ";
            }
            return result;
        } catch (Exception e) {
            System.err.println("Error in csEngine.getContributionSentence(): " + e);
        }
        return "";
    }

    /**
     * Author userid of an entry, or an empty string when the id is unknown or the query fails.
     */
    public String getContributionAuthor(int id) {
        PreparedStatement ps;
        ResultSet rs;
        String result = "";
        try {
            String query = "SELECT userid FROM entries WHERE id = \""
                    + id + "\"";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getContributionAuthor(): " + e);
        }
        return result;
    }

    /**
     * Deletes the entries row with this id.
     */
    public void deleteContribution(int id) {
        PreparedStatement ps;
        try {
            String query = "DELETE FROM entries WHERE id = \""
                    + id + "\"";
            ps = connection.prepareStatement(query);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.deleteContribution(): " + e);
        }
    }

    /**
     * Up to 100 users ranked by their number of pending and accepted unpaid entries; returns an
     * open ResultSet or null.
     */
    public ResultSet getTopContributers() {
        PreparedStatement ps;
        ResultSet result;
        try {
            String query = "SELECT COUNT(*) AS num_entries, userid"
                    + " FROM entries"
                    // paid samples are not included
                    + " WHERE status > -0.5 and paid = 0"
                    + " GROUP BY userid ORDER BY num_entries DESC"
                    + " LIMIT 100";
            ps = connection.prepareStatement(query);
            result = ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getTopContributers(): " + e);
            return null;
        }

        return result;
    }

    /**
     * Ranks users by accepted entries inside a fixed date window, separating the Saude, Cores and
     * EdSex labels from all other labels. For each name it returns the other-label count and
     * number of distinct other labels, the theme count and number of distinct theme labels, and
     * the overall total, ordered by the total.
     */
    public ResultSet getTopDesafio() {
        PreparedStatement ps;
        ResultSet result;
        try {
            // The union combines one row per user for theme entries and one for other entries,
            // each padding the missing pair of columns with zeros, so summing by name gives all
            // four counts in one row.
            String query ="select r.nome, sum(r.soma2),sum(r.dif2),sum(r.soma1),sum(r.dif1),r.somat from ((select users.first_name as nome, 0 as soma2, 0 as dif2, t1.soma1, t1.dif1, t3.somat from (SELECT userid, count( `sentence` ) AS soma1, count( DISTINCT `activity` ) AS dif1 FROM `entries` WHERE (`activity` = 'Saude' OR `activity` = 'Cores' OR `activity` = 'EdSex') AND date > '2006-08-14 00:00:00' AND date < '2006-09-07 23:59:59' AND status = 1 GROUP BY ( userid )) as t1,(SELECT userid, count( `sentence` ) AS somat FROM `entries` where date > '2006-08-14 00:00:00' and date < '2006-09-07 23:59:59' AND status = 1 GROUP BY ( userid )) as t3, users  where t1.userid=t3.userid and users.userid=t3.userid order by (t3.somat) desc)  union (select users.first_name, t2.soma2, t2.dif2,0 as soma1, 0 as dif2, t3.somat from (SELECT userid, count( `sentence` ) AS soma2, count( DISTINCT `activity` ) AS dif2 FROM `entries` WHERE (`activity` <> 'Saude' AND `activity` <> 'Cores' AND `activity` <> 'EdSex') AND date > '2006-08-14 00:00:00' and date < '2006-09-07 23:59:59' AND status = 1 GROUP BY ( userid )) as t2,(SELECT userid, count( `sentence` ) AS somat FROM `entries` where date > '2006-08-14 00:00:00' and date < '2006-09-07 23:59:59' AND status = 1 GROUP BY ( userid ))  as t3, users  where t2.userid=t3.userid and users.userid=t3.userid order by (t3.somat) desc)) as r group by (r.nome) order by (r.somat) desc;";

            System.out.println(query);
            ps = connection.prepareStatement(query);
            result = ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getTopContributers(): " + e);
            return null;
        }

        return result;
    }

    /**
     * Predicts the next image file name as the highest entries id plus one, with .gif appended;
     * for example a highest id of 41 gives 42.gif.
     */
    public String getNextImageName() {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT MAX(id) FROM entries";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
            // An empty table gives MAX(id) as NULL, which reads as 0, so the first name is 1.gif.
            result += 1;
            return result + ".gif";
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNextImageName(): " + e);
        }
        // Returned only after a failure.
        return "0.gif";
    }

    /**
     * Image tag for an image entry: pending images point at the upload directory, and images with
     * any other status at the objects directory, where triggerUpdates moved accepted files.
     */
    public String getImage(int id) {
        PreparedStatement ps;
        ResultSet rs;
        try {
            String query = "SELECT sentence, status"
                    + " FROM entries WHERE id = \""
                    + id + "\"";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            String filename = "";
            boolean uploaded = true;
            if (rs.next()) {
                filename = rs.getString(1);
                // Status 0 means unreviewed; an unknown id leaves uploaded true and the file name
                // empty.
                uploaded = (rs.getInt(2) == 0);
            }
            rs.close();
            ps.close();
            // The host comes from the session attribute host.
            if (uploaded) {
                return "<img src=\""
                        + session.getAttribute("host")
                        + "/images/uploads/" + filename
                        + "\" width=200 alt=\".\" border=0>";
            }
            return "<img src=\""
                    + session.getAttribute("host")
                    + "/images/objects/" + filename
                    + "\" width=200 alt=\".\" border=0>";
        } catch (Exception e) {
            System.err.println("Error in csEngine.getImage(): " + e);
        }
        // Returned only after a failure.
        return "0.gif";
    }

    /**
     * Registers an uploaded file as a pending entry under the Images label, whose sentence column
     * holds the file name that triggerUpdates later moves or deletes.
     */
    public void uploadedImage(String filename) {
        PreparedStatement ps;
        try {
            // Same column layout as insertEntry's insert, with the activity fixed to Images and
            // the form and paid columns set to 0.
            String query = "INSERT INTO entries VALUES (0, ?, NOW(), ?,"
                    + " 0, \"Images\", 0, 0, NULL)";
            ps = connection.prepareStatement(query);
            ps.setString(1, getUserid());
            ps.setString(2, filename);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.uploadedImage(): " + e);
        }
    }

    /**
     * Fifteen random accepted unpaid entries; returns an open ResultSet or null.
     */
    public ResultSet getRandomSamples() {
        PreparedStatement ps;
        ResultSet result;
        try {
            String query = "SELECT id, userid AS author, sentence,  activity"
                    + " FROM entries"
                    + " WHERE status = 1"
                    + " AND paid = 0"
                    + " ORDER BY RAND() LIMIT 15";
            ps = connection.prepareStatement(query);
            result = ps.executeQuery();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getRandomSamples(): " + e);
            return null;
        }
        return result;
    }

    /**
     * The user's first name, or an empty string when the user is unknown or the query fails.
     */
    public String getUser(String userid) {
        try {
            PreparedStatement ps;
            ResultSet rs;
            String query = "SELECT first_name"
                    + " FROM users"
                    + " WHERE userid = ?";

            ps = connection.prepareStatement(query);
            ps.setString(1, userid);
            rs = ps.executeQuery();
            // No row means an unknown user; the statement is closed before returning.
            if (!rs.next()) {
                rs.close();
                ps.close();
                return "";
            }

            String result = rs.getString("first_name");
            rs.close();
            ps.close();
            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Total rows in users; 0 on failure.
     */
    public int getNumUsers() {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM users";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumUsers(): " + e);
        }
        return result;
    }

    /**
     * Counts unpaid entries that are pending or accepted; status above -0.5 leaves out rejected
     * ones.
     */
    public int getNumSentences() {
        PreparedStatement ps;
        ResultSet rs;
        int result = 0;
        try {
            String query = "SELECT COUNT(*) FROM entries WHERE status > -0.5 and paid = 0";
            ps = connection.prepareStatement(query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            System.err.println("Error in csEngine.getNumSentences(): " + e);
        }
        return result;
    }

    /**
     * Uniform pick over the header sentences using the shared generator.
     */
    public static String getRandomHeaderSentence() {
        return headerSentences[generator.nextInt(headerSentences.length)];
    }

    /**
     * null for a name that is not a key.
     */
    public static String getActivityDescription(String activity) {
        return activityDescription.get(activity);
    }

    /**
     * Reads the same map as getActivityDescription, since theme names are stored alongside
     * activity names.
     */
    public static String getThemeDescription(String theme) {
        return activityDescription.get(theme);
    }
}
