/*
 * Starts a full gateway on a free port in a daemon thread and waits until it accepts connections.
 * HtmlUnit then drives the projected volumes page as an Administrator. The page must show the
 * not-configured message until the settings are posted. After that it adds, edits and deletes
 * operations, checking the message and table rows each time, and rejects parameters that are not
 * JSON.
 */
package com.tortenor.projectedvolumes.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.gateway.GatewayStart;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.htmlunit.DefaultCredentialsProvider;
import org.htmlunit.HttpMethod;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTableRow;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationsPageTest {

    @Test
    void addsEditsDeletesAndListsOperationsThroughTheRoutes(@TempDir Path dir) throws Exception {
        int port;
        // Port 0 makes the system choose a free port. The socket is closed so that the gateway can
        // bind the port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("gateway.dataDir", dir.toString());
        System.setProperty("gateway.port", String.valueOf(port));
        // Writes a users file with one Administrator user. writeString returns the file's path,
        // which becomes the property value.
        System.setProperty("gateway.users", Files.writeString(dir.resolve("users.properties"), "admin: secret,Administrator\n").toString());
        Thread gateway = new Thread(() -> {
            try {
                GatewayStart.main(new String[0]);
            } catch (Exception e) {
                // Wraps a startup failure in a RuntimeException, which ends only this thread.
                // awaitPort then gives up with its own error.
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the JVM alive after the test.
        gateway.setDaemon(true);
        gateway.start();
        awaitPort(port);
        String base = "http://127.0.0.1:" + port;

        try (WebClient browser = new WebClient()) {
            ((DefaultCredentialsProvider) browser.getCredentialsProvider()).addCredentials("admin", "secret".toCharArray());
            HtmlPage page = browser.getPage(base + "/res/projectedvolumes/");
            // The page fills itself through scripts, so this waits up to 2 s for them to finish.
            browser.waitForBackgroundJavaScript(2000);
            assertTrue(text(page, "message").startsWith("Database is not configured"));

            WebRequest settings = new WebRequest(new URL(base + "/data/projectedvolumes/settings"), HttpMethod.POST);
            settings.setRequestBody("{\"datasourceName\":\"local\",\"tableName\":\"ops\"}");
            // Posts the settings, then loads the page again so that it picks them up.
            browser.getPage(settings);
            page = browser.getPage(base + "/res/projectedvolumes/");

            save(browser, page, "SUM", "{\"name\":\"Total\"}");
            assertEquals("Operation added.", text(page, "message"));
            save(browser, page, "AVERAGE", "{\"name\":\"Mean\"}");
            // Two saves produce two rows.
            assertEquals(2, rows(page));

            // Edit fills the form with row 0, and the following submit updates that operation.
            click(browser, page, 0, "Edit");
            page.<HtmlTextArea>getHtmlElementById("parameters").setText("{\"name\":\"Grand total\"}");
            submit(browser, page);
            assertEquals("Operation updated.", text(page, "message"));

            click(browser, page, 1, "Delete");
            assertEquals("Operation deleted.", text(page, "message"));
            // Deletes Mean in row 1, leaving Grand total as a SUM.
            assertEquals(1, rows(page));
            assertEquals("Grand total", cell(page, 0, 1));
            assertEquals("SUM", cell(page, 0, 2));

            save(browser, page, "SUM", "not json");
            assertTrue(text(page, "message").startsWith("Parameters are not valid JSON"));
            // The invalid parameters are rejected, and the row count stays at 1.
            assertEquals(1, rows(page));
        }
    }

    private static void save(WebClient browser, HtmlPage page, String type, String parameters) throws Exception {
        page.<HtmlSelect>getHtmlElementById("operationalType").setSelectedAttribute(type, true);
        page.<HtmlTextArea>getHtmlElementById("parameters").setText(parameters);
        submit(browser, page);
    }

    private static void submit(WebClient browser, HtmlPage page) throws Exception {
        click(browser, page.getElementById("form").getFirstByXPath(".//button[@type='submit']"));
    }

    private static void click(WebClient browser, HtmlPage page, int row, String button) throws Exception {
        // XPath tr indexes start at 1, so row 0 maps to tr[1].
        click(browser, page.getElementById("rows").getFirstByXPath("tr[" + (row + 1) + "]//button[text()='" + button + "']"));
    }

    private static void click(WebClient browser, HtmlElement element) throws Exception {
        element.click();
        // Each click triggers script work, so this waits up to 2 s before the page is read.
        browser.waitForBackgroundJavaScript(2000);
    }

    private static String text(HtmlPage page, String id) {
        return page.getElementById(id).getTextContent();
    }

    private static int rows(HtmlPage page) {
        return page.getElementById("rows").getChildElementCount();
    }

    private static String cell(HtmlPage page, int row, int column) {
        return ((HtmlTableRow) page.getElementById("rows").getChildNodes().get(row)).getCell(column).asNormalizedText();
    }

    private static void awaitPort(int port) throws InterruptedException {
        // Up to 200 tries × 100 ms = 20 s. The first successful connect shows the gateway is
        // listening.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("gateway did not start on port " + port);
    }
}
