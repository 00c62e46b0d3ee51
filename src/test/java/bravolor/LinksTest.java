/*
 * Exercises csLinksManager without any database: a session holding only the host is enough for
 * setLinks, the URL getters and kickThemOut. The mock response returns URLs unencoded, so each
 * session value equals the host, a slash and the page path.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Jobs 12 and 13: the page links in the session, and the kick-out to the login page.
 */
class LinksTest {

    private static final String HOST = "http://localhost:8080/omcs";

    private final MockHttpSession session = new MockHttpSession();
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    LinksTest() {
        request.setSession(session);
        session.setAttribute("host", HOST);
    }

    @Test
    void setLinksPutsEveryLinkUnderItsNameWithTheHost() throws Exception {
        new csLinksManager().setLinks(request, response);

        // Walks the shared static map itself, so every entry is checked, not only the names
        // spot-checked below.
        for (Map.Entry<String, String> link : csLinksManager.hm.entrySet()) {
            assertEquals(HOST + "/" + link.getValue(), session.getAttribute(link.getKey()));
        }
        assertEquals(HOST + "/login.jsp", session.getAttribute("login"));
        assertEquals(HOST + "/logout.jsp", session.getAttribute("logout"));
        assertEquals(HOST + "/search.jsp", session.getAttribute("search"));
        assertEquals(HOST + "/topdesafiochildren.jsp", session.getAttribute("topdesafiochildren"));
        // desafiocarnaval and topdesafiochildren both read link30, so both resolve to the same
        // page.
        assertEquals(HOST + "/topdesafiochildren.jsp", session.getAttribute("desafiocarnaval"));
        assertEquals(HOST + "/review_menu.jsp", session.getAttribute("review_menu"));
    }

    @Test
    void urlsByPageName() {
        csLinksManager links = new csLinksManager();
        // getRedirectURL takes the host from the session, while the bare, login and register forms
        // return context-relative paths.
        assertEquals(HOST + "/teach.jsp", links.getRedirectURL("teach", request, response));
        assertEquals("/statistics.jsp", links.getBareURL("statistics"));
        // An unknown name is not an error: the missing map value is joined as the text null.
        assertEquals("/null", links.getBareURL("nenhuma"));
        assertEquals("/login.jsp", csLinksManager.getLoginURL());
        assertEquals("/register.jsp", csLinksManager.getRegisterURL(request));
    }

    @Test
    void kickThemOutKeepsTheMessageAndForwardsToLogin() throws Exception {
        // The mock context's dispatcher records the forward target on the mock response instead of
        // running a page.
        new csLinksManager().kickThemOut(new MockServletContext(), request, response);

        // The expected message fixes the pt_BR texts of the error0 and error1 bundle keys inside
        // the HTML markup.
        assertEquals("<FONT FACE=VERDANA SIZE=2>Você precisa entrar no site para ver esta página. "
                + "<FONT COLOR=RED><B>Faça o login ou cadastre-se.</B></FONT></FONT>",
                session.getAttribute("errorMessage"));
        assertEquals("/login.jsp", response.getForwardedUrl());
    }
}
