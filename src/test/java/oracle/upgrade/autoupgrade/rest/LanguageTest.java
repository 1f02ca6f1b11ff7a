package oracle.upgrade.autoupgrade.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.upgrade.commons.lang.BasicLanguage;

/*
 The messages as the servlet loads them
 */
class LanguageTest {

    @Test
    void knownKeyGivesItsTextAndUnknownKeyGivesTheKey() {
        assertEquals("The taskid parameter is required.", AutoUpgradeServlet.lang.txt("TASKID_REQUIRED"));
        assertEquals("Invalid configuration parameter: ", AutoUpgradeServlet.lang.entxt("INVALID_CONFIG_PARAM"));
        assertEquals("NO_SUCH_KEY", AutoUpgradeServlet.lang.txt("NO_SUCH_KEY"));
        assertEquals("NO_SUCH_KEY", AutoUpgradeServlet.lang.entxt("NO_SUCH_KEY"));
    }

    @Test
    void aMissingTranslationKeepsTheEarlierResourcesTranslations() {
        BasicLanguage es = new BasicLanguage("es", null).addResource("/lang/translated")
                .addResource("/lang/untranslated").populate();
        assertEquals("Hola", es.txt("HELLO"));
        assertEquals("Bye", es.txt("BYE"));
    }
}
