/*
 * Drives the plugin end to end: each test calls run, which starts a fresh StandInServer in a new
 * temporary folder, feeds it a script of console lines and Runnables, and returns everything
 * printed, which seen trims to what players and the console were shown. proxyDiscordAndModrinth
 * runs once and sets JVM-wide system properties, so all later runs share one trust store and one
 * proxy. Tests share static state: dataFolder names the latest run's plugin folder for write and
 * saved, webhookBodies gathers webhook posts, and latestVersion decides the fake Modrinth answer.
 */
package com.alreren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

// Types console lines into the stand-in server as the README's start does. Discord and Modrinth are
// answered by a MockWebServer that the JVM takes as its HTTPS proxy.
class BannedWordsEffectiveTest {
    /**
     * The start of any plugin message to Alex as printed: the server's "[to Alex] " and then the
     * plugin's prefix, after tell has stripped any colour codes.
     */
    private static final String TO_ALEX = "[to Alex] [BannedWordsEffective] ";
    /**
     * The message tests expect when chat hits the entry badword under the shipped config.
     */
    private static final String USED = "You used a banned word: badword";
    /**
     * Written by the mock server's dispatcher thread and read by the test thread with a timed
     * poll, hence a blocking queue.
     */
    private static final BlockingQueue<String> webhookBodies = new LinkedBlockingQueue<>();
    /**
     * The version the fake Modrinth lists first; null makes it answer 500. It is volatile because
     * the dispatcher thread reads what the test thread writes.
     */
    private static volatile String latestVersion = "9.9.9";
    /**
     * Set by each run, so write and saved always act on the most recent run's folder.
     */
    private static Path dataFolder;

    /**
     * Runs once. The properties set here stay for the whole JVM, so every run in every test goes
     * through this proxy and trusts only its certificate.
     */
    @BeforeAll
    static void proxyDiscordAndModrinth() throws Exception {
        // One certificate names both hosts, so the TLS that the proxy speaks inside each tunnel
        // passes the host-name check for either host.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("discord.com").addSubjectAlternativeName("api.modrinth.com").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; without it setCertificateEntry would throw.
        trust.load(null, null);
        trust.setCertificateEntry("proxy", certificate.certificate());
        Path trustFile = Files.createTempFile("trust", ".p12");
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            // The trustStore property takes a file path, hence the temporary file; its password
            // goes in trustStorePassword below.
            trust.store(out, "secret".toCharArray());
        }
        // The JDK's default SSL context reads these properties when it is first built, so they
        // must be set before any TLS connection; after that the usual CA certificates are no
        // longer trusted.
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        MockWebServer proxy = new MockWebServer();
        // With tunnelProxy true the server expects a CONNECT first and then switches to TLS with
        // this certificate, which is how a client reaches an HTTPS host through a proxy.
        proxy.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // The proxy takes its answer to each CONNECT from peek; UPGRADE_TO_SSL_AT_END
                // makes it start TLS on that socket once the answer is sent.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Webhook 123 with token abc, the URL that the webhook test configures; startsWith
                // also matches the path when a query string follows it.
                if (request.getPath().startsWith("/api/v9/webhooks/123/abc")) {
                    webhookBodies.add(request.getBody().readUtf8());
                } else if (request.getPath().equals("/v2/project/bannedwordseffective/version")) {
                    // A list of two versions with latestVersion first; null gives a 500 so the
                    // update check fails.
                    return latestVersion == null ? new MockResponse().setResponseCode(500)
                            : new MockResponse().setBody("[{\"version_number\":\"" + latestVersion + "\"},{\"version_number\":\"0.1\"}]");
                }
                // Every other request, webhook posts included, gets an empty 200.
                return new MockResponse();
            }
        });
        proxy.start();
        // Set after start because the port is only known then.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
    }

    // Starts a server in a new folder, with this config.yml when one is given, types the lines, stops
    // it, and returns what it printed. A Runnable among the lines runs when its turn comes.
    private static String run(String config, Object... lines) throws Exception {
        // A new folder per run, so only the static fields carry over between runs or tests.
        Path folder = Files.createTempDirectory("server");
        // The same place where StandInServer.init puts the plugin's folder: the run folder, then
        // plugins/, then the name from plugin.yml.
        dataFolder = folder.resolve("plugins/BannedWordsEffective");
        // With no config the plugin folder is not created here, so at enable there is no
        // config.yml and the shipped one gets copied in.
        if (config != null) {
            Files.createDirectories(dataFolder);
            write(config);
        }
        Iterator<Object> steps = List.of(lines).iterator();
        // readLine is overridden, so the wrapped empty Reader is never read; it only satisfies the
        // constructor.
        BufferedReader console = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                // The server asks for the next line only after the previous line and its
                // main-thread tasks are done, so a Runnable sees all their effects. Runnables are
                // never handed over as lines.
                while (steps.hasNext()) {
                    Object step = steps.next();
                    if (!(step instanceof Runnable action)) {
                        return (String) step;
                    }
                    action.run();
                }
                // End of input: the server then disables the plugin, as it would on stop.
                return null;
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // run returns only after disabling the plugin and waiting up to 30 seconds for async
        // tasks, so the output is complete when it is read.
        new StandInServer(folder.toFile(), new PrintStream(bytes, true, UTF_8)).run(console);
        return bytes.toString(UTF_8);
    }

    // What players and the console saw, in order, without log lines.
    private static List<String> seen(String output) {
        // Drops INFO and WARNING log lines and the Enabling/Disabling lines. SEVERE lines stay, so
        // a logged error breaks an equality check. For example "[to Alex] ..." stays and "[INFO]
        // [BannedWordsEffective] ..." goes.
        return output.lines().filter(line -> !line.matches("\\[(INFO|WARNING)].*|(En|Dis)abling .*")).toList();
    }

    /**
     * The shipped config.yml from the classpath with every occurrence of from replaced by to;
     * shipped("", "") is the file unchanged.
     */
    private static String shipped(String from, String to) throws IOException {
        try (var in = BannedWordsEffectiveTest.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), UTF_8).replace(from, to);
        }
    }

    /**
     * Unchecked so that a Runnable step can call it; it writes into the current run's folder.
     */
    private static void write(String config) {
        try {
            Files.writeString(dataFolder.resolve("config.yml"), config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the config of the most recent run, after its plugin was disabled.
     */
    private static String saved() throws IOException {
        return Files.readString(dataFolder.resolve("config.yml"));
    }

    @Test
    void enableCopiesTheConfigReadsItAndWarnsOfAMissingWebhookUrl() throws Exception {
        // With no config given, the plugin copies the shipped file, and saved must equal it byte
        // for byte.
        run(null);
        assertEquals(shipped("", ""), saved());
        // Every "enabled: false" becomes true, the webhook's among them, while the webhook URL
        // stays empty.
        String output = run(shipped("enabled: false", "enabled: true"));
        assertTrue(output.contains("[WARNING] [BannedWordsEffective] Discord webhook is enabled but URL is not set!"), output);
    }

    @Test
    void chatWithABannedWordIsCancelledAndWarned() throws Exception {
        // "hello" passes. "a BadWord here" hits badword despite its case and, once cancelled, is
        // never printed as chat.
        assertEquals(List.of("Alex joined the game", "<Alex> hello", TO_ALEX + USED),
                seen(run(null, "join Alex", "chat Alex hello", "chat Alex a BadWord here")));
    }

    @Test
    void displayNameWithABannedWordIsKicked() throws Exception {
        assertEquals(List.of("idiots joined the game", "idiots was kicked: Your display name contains a banned word!"),
                seen(run(null, "join idiots")));
    }

    @Test
    void bookTitleIsCheckedBeforeItsPages() throws Exception {
        // The title is checked first, so "badword|idiot" reports only the title. In
        // "tale|ok|idiot|badword" the page idiot comes before badword and is the one reported, so
        // page order beats list order. "tale|ok" is saved.
        assertEquals(List.of("Alex joined the game", TO_ALEX + "Your book title contains a banned word: badword",
                "book cancelled", TO_ALEX + "Your book content contains a banned word: idiot(s)?", "book cancelled", "book saved"),
                seen(run(null, "join Alex", "book Alex badword|idiot", "book Alex tale|ok|idiot|badword", "book Alex tale|ok")));
    }

    @Test
    void signIsCancelledAtItsFirstOffendingLine() throws Exception {
        // Lines are checked in order and the first hit ends the check: line two, idiot, is
        // reported, not badword on line three.
        assertEquals(List.of("Alex joined the game", TO_ALEX + "Your sign contains a banned word: idiot(s)?",
                "sign cancelled", "sign placed"), seen(run(null, "join Alex", "sign Alex a|idiot|badword|d", "sign Alex a|b|c|d")));
    }

    @Test
    void anvilRenameWithABannedWordLosesItsResult() throws Exception {
        // Renaming to "Badword" clears the result, which prints as none; renaming to "Sword" keeps
        // it.
        assertEquals(List.of("Alex joined the game", TO_ALEX + "You can't name items with banned words: badword",
                "anvil result: none", "anvil result: Sword"), seen(run(null, "join Alex", "anvil Alex Badword Sword", "anvil Alex Sword")));
    }

    @Test
    void playerCommandsAreScannedExceptThePluginsOwn() throws Exception {
        assertEquals(List.of("Alex joined the game", TO_ALEX + "You used a banned word in your command: badword",
                "[to Alex] Unknown command. Type \"/help\" for help.", TO_ALEX + "Banned word 'badword' removed successfully."),
                seen(run(null, "join Alex op", "cmd Alex /say badword", "cmd Alex /say hi", "cmd Alex /bwe remove badword")));
    }

    @Test
    void consoleCommandsAreScannedExceptThePluginsOwn() throws Exception {
        // Console lines go through ServerCommandEvent. "say badword" is logged and answered, while
        // the plugin's own command with badword in it still runs.
        String output = run(null, "say badword", "bannedwordseffective remove badword");
        assertTrue(output.contains("[WARNING] [BannedWordsEffective] Banned word detected in server command: badword"), output);
        assertEquals(List.of("[to CONSOLE] [BannedWordsEffective] The command contains a banned word!",
                "[to CONSOLE] [BannedWordsEffective] Banned word 'badword' removed successfully."), seen(output));
    }

    @Test
    void eachPunishmentWarnsKicksOrBans() throws Exception {
        String ip = "banned " + InetAddress.getLoopbackAddress().getHostAddress() + ": " + USED;
        String kick = "Alex was kicked: " + USED;
        List<String> warn = List.of(TO_ALEX + USED, "Alex joined the game", "Bob joined the game");
        // For each punishment, the lines after Alex's first join. CANCEL_EVENT drops the chat
        // silently, and an unknown name acts like the default warning. Bans print before the kick.
        // A kick prompted by async chat can only happen on the main thread, which here runs tasks
        // between lines, so it comes before the next join.
        Map<String, List<String>> expected = Map.of("CANCEL_EVENT", warn.subList(1, 3), "CANCEL_EVENT_WITH_SEND_WARNING", warn,
                "NO_SUCH_PUNISHMENT", warn,
                "KICK", List.of(kick, "Alex joined the game", "Bob joined the game"),
                "ACCOUNT_BAN", List.of("banned Alex: " + USED, kick, "Alex can't join: banned", "Bob joined the game"),
                "IP_BAN", List.of(ip, kick, "Alex can't join: banned", "Bob can't join: banned"),
                "ACCOUNT_WITH_IP_BAN", List.of(ip, "banned Alex: " + USED, kick, "Alex can't join: banned", "Bob can't join: banned"));
        for (Map.Entry<String, List<String>> punishment : expected.entrySet()) {
            // Only the punishment value written just before an indented player key is swapped for
            // the one under test.
            List<String> seen = seen(run(shipped("CANCEL_EVENT_WITH_SEND_WARNING\n  player", punishment.getKey() + "\n  player"),
                    "join Alex", "chat Alex badword", "join Alex", "join Bob"));
            // The first line, Alex's first join, is the same in every case and is dropped; the key
            // names the case on failure.
            assertEquals(punishment.getValue(), seen.subList(1, seen.size()), punishment.getKey());
        }
    }

    @Test
    void entriesAreCaseInsensitiveRegexesOrElseSubstringsAndTheFirstListedWins() throws Exception {
        // The entries become ca+t, DOG, a(b and dog. "wildcaaats" matches the regex ca+t.
        // "hotdog!" matches DOG ignoring case and is reported as DOG because DOG is listed before
        // dog. a(b is not a valid regex, so it is matched as plain text and hits "xA(By" ignoring
        // case. "ab and ct" hits nothing.
        assertEquals(List.of("Alex joined the game", TO_ALEX + "You used a banned word: ca+t",
                TO_ALEX + "You used a banned word: DOG", TO_ALEX + "You used a banned word: a(b", "<Alex> ab and ct"),
                seen(run(shipped("badword\n  - \"idiot(s)?\"", "ca+t\n  - DOG\n  - a(b\n  - dog"),
                        "join Alex", "chat Alex wildcaaats", "chat Alex hotdog!", "chat Alex xA(By", "chat Alex ab and ct")));
    }

    @Test
    void reloadTakesAHandEditedConfig() throws Exception {
        // Runs after the first chat and before the reload, so it replaces the file while the
        // plugin still holds the old config.
        Runnable edit = () -> write("banned-words: [creeper]\nchecks: {chat: {enabled: true}}\n");
        // Before the reload creeper passes; after it, badword passes and creeper is cancelled with
        // no line shown.
        assertEquals(List.of("Alex joined the game", "<Alex> creeper", TO_ALEX + "Configuration reloaded successfully.",
                "<Alex> badword"),
                seen(run(null, "join Alex op", "chat Alex creeper", edit, "cmd Alex /bwe reload", "chat Alex badword", "chat Alex creeper")));
    }

    @Test
    void toggleTurnsEveryCheckOffAndOn() throws Exception {
        assertEquals(List.of(TO_ALEX + "Plugin is now disabled.", "<Alex> badword", "sign placed", "book saved",
                "anvil result: badword", "[to Alex] Unknown command. Type \"/help\" for help.", "idiot joined the game",
                TO_ALEX + "Plugin is now enabled.", TO_ALEX + USED),
                seen(run(null, "join Alex op", "cmd Alex /bwe toggle", "chat Alex badword", "sign Alex badword",
                        "book Alex badword", "anvil Alex badword", "cmd Alex /say badword", "join idiot",
                        "cmd Alex /bwe toggle", "chat Alex badword")).subList(1, 10));
    }

    @Test
    void addMatchesAtOnceAndSaves() throws Exception {
        // The second add of creeper shows no line. The new entry matches "Creeper" ignoring case
        // at once, without a reload.
        assertEquals(List.of("[to CONSOLE] [BannedWordsEffective] Banned word 'creeper' added successfully.",
                "Alex joined the game", TO_ALEX + "You used a banned word: creeper"),
                seen(run(null, "bwe add creeper", "bwe add creeper", "join Alex", "chat Alex Creeper")));
        // creeper is appended once after the shipped entries, in the block style the save writes.
        assertTrue(saved().contains("- idiot(s)?\n- creeper\n"), saved());
    }

    @Test
    void removeStopsMatchingAndSaves() throws Exception {
        // Once badword is gone, removing BADWORD shows no line, and chat with badword passes.
        assertEquals(List.of("[to CONSOLE] [BannedWordsEffective] Banned word 'badword' removed successfully.",
                "Alex joined the game", "<Alex> badword"),
                seen(run(null, "bwe remove badword", "bwe remove BADWORD", "join Alex", "chat Alex badword")));
        // Only idiot(s)? is left in the saved list.
        assertTrue(saved().startsWith("banned-words:\n- idiot(s)?\nchecks:"), saved());
    }

    @Test
    void wrongUseAndMissingPermissionsAreAnswered() throws Exception {
        String denied = TO_ALEX + "You don't have permission to use this command.";
        String invalid = "[to CONSOLE] [BannedWordsEffective] Invalid usage of the command.";
        // Alex is not op, so every /bwe subcommand is denied. The console has every permission but
        // gets invalid usage for no subcommand, for an unknown one, and for add or remove without
        // a word.
        assertEquals(List.of("Alex joined the game", denied, denied, denied, denied, invalid, invalid, invalid, invalid),
                seen(run(null, "join Alex", "cmd Alex /bwe reload", "cmd Alex /bwe toggle", "cmd Alex /bwe add x",
                        "cmd Alex /bwe remove badword", "bwe", "bwe nope", "bwe add", "bwe remove")));
    }

    @Test
    void eachHitIsReportedToTheWebhookWhichIsClosedAtDisable() throws Exception {
        // Drops posts left over from earlier runs.
        webhookBodies.clear();
        // Turns the webhook on with the URL whose posts the dispatcher records.
        run(shipped("false\n  url: \"\"", "true\n  url: https://discord.com/api/webhooks/123/abc"), "join Alex", "sign Alex badword");
        Map<String, String> report = new HashMap<>();
        // A timed poll, so a missing post fails after 20 seconds instead of hanging. The fields of
        // the first embed become a name-to-value map.
        new JSONObject(webhookBodies.poll(20, TimeUnit.SECONDS)).getJSONArray("embeds").getJSONObject(0).getJSONArray("fields")
                .forEach(field -> report.put(((JSONObject) field).getString("name"), ((JSONObject) field).getString("value")));
        assertTrue(report.remove("Player UUID").matches("[0-9a-f-]{36}"));
        assertEquals(Map.of("Check Type", "Lines in sign", "Player", "**Alex**", "Banned Word", "`badword`",
                "Punishment", "CANCEL_EVENT_WITH_SEND_WARNING", "Location", "X: 11, Y: 64, Z: -2", "World", "world"), report);
        // Gives the thread up to five seconds, as 50 waits of 100 ms, to end after disable.
        for (int i = 0; i < 50 && webhookThreadAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(webhookThreadAlive());
    }

    private static boolean webhookThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Webhook-RateLimit"));
    }

    @Test
    void updateCheckAtEnableLogsAnotherVersionOrAFailure() throws Exception {
        String output = run(null);
        // Exactly one notice when Modrinth lists 9.9.9 first.
        assertEquals(1, output.lines().filter(line -> line.endsWith("A new version of BannedWordsEffective is available: 9.9.9")).count(), output);
        // With 1.0 listed first, no notice is expected.
        latestVersion = "1.0";
        output = run(null);
        assertFalse(output.contains("available"), output);
        latestVersion = null;
        output = run(null);
        // Reset before the assertion, so a failure here still leaves later tests the usual answer.
        latestVersion = "9.9.9";
        // The 500 answer must be logged exactly once as a failure.
        assertEquals(1, output.lines().filter(line -> line.contains("Failed to check for updates: Unexpected code")).count(), output);
    }
}
