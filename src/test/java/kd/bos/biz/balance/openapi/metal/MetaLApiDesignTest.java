/*
 * Checks the balance-rule translation web APIs end to end through the in-process Host. A helper
 * saves a rule and gives its id. One test reads the rule, writes gzipped and Base64-encoded
 * translations, reads it again, exports one language file and lists rule ids. The other test sets
 * a non-admin RequestContext and checks that all four APIs refuse it until a system property names
 * that user as super. That test clears the property and the context in finally, because both are
 * process-wide.
 */
package kd.bos.biz.balance.openapi.metal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Host;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;

/** Job 14: the web APIs that read and write rule translations and list rule ids. */
class MetaLApiDesignTest {

    @BeforeAll
    static void deploy() {
        // Host is started before deploy so the design metadata is loaded into a running host, once
        // for both tests.
        Host.start();
        Host.deploy(Paths.get("src/test/resources/design"));
    }

    /** A disabled rule of the design bill, named in Chinese; returns its id. */
    private static String rule(String number) {
        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleTemplate().CreateBlankRule();
        meta.setNumber(number);
        meta.setIsv("dev");
        meta.getName().setLocaleValue_zh_CN("翻译规则");
        meta.getRuleElement().setBalanceTableNumber("dsn_bal");
        meta.getRuleElement().setSourceEntityNumber("dsn_bill");
        meta.getRuleElement().setCustStatus("2");
        // Save reports success in its result map under "success"; the id is read from meta only
        // after a successful save.
        assertEquals(Boolean.TRUE, BalanceUpdateRuleWriter.save(meta).get("success"));
        return meta.getId();
    }

    private static Map<?, ?> data(ApiResult result) {
        // The message supplier is evaluated only when the assertion fails, so a failed call shows
        // the API's own message.
        assertTrue(result.isSuccess(), result::getMessage);
        return (Map<?, ?>) result.getData();
    }

    private static Map<?, ?> name(Map<?, ?> read) {
        // The reader nests locale texts as localeData, then field name, then a map from language
        // code to text.
        return (Map<?, ?>) ((Map<?, ?>) read.get("localeData")).get("name");
    }

    /**
     * The writer is called with isEncrypt true, so localeData goes in as UTF-8 text that is
     * gzipped and then Base64 encoded.
     */
    private static String gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void translationsAreWrittenReadAndListedAsFiles() throws IOException {
        // System.nanoTime keeps the number unique across runs, so the id-to-number lookup at the
        // end finds only this rule's entry.
        String number = "DSN-L" + System.nanoTime();
        String id = rule(number);

        Map<?, ?> read = data(Host.callApi("bal_metal_reader", Map.of("id", id)));
        assertEquals("dev", read.get("isv"));
        assertEquals("1", read.get("version"));
        assertEquals("翻译规则", name(read).get("zh_CN"));

        String localeData = JSON.toJSONString(Map.of("name", Map.of("en_US", "Translated rule")));
        ApiResult written = Host.callApi("bal_metal_writer", Map.of("id", id, "tlangs", List.of("en_US", "zh_TW"),
                "isEncrypt", true, "localeData", gzip(localeData)));
        assertEquals("更新多语言词条成功。", written.getData(), written::getMessage);

        read = data(Host.callApi("bal_metal_reader", Map.of("id", id)));
        // The one write raised the version from "1" to "2".
        assertEquals("2", read.get("version"));
        assertEquals("Translated rule", name(read).get("en_US"));
        // zh_TW was requested but has no text in localeData, so it falls back to the Chinese name.
        assertEquals("翻译规则", name(read).get("zh_TW"), "an untranslated language takes the Chinese text");

        Map<?, ?> files = (Map<?, ?>) data(Host.callApi("bal_metal_file",
                Map.of("id", id, "tlangs", List.of("en_US")))).get("files");
        // Only en_US was asked for, so exactly one file comes back, keyed by rule id plus language
        // and the .burx suffix.
        assertEquals(List.of(id + ".en_US.burx"), List.copyOf(files.keySet()));
        assertTrue(files.get(id + ".en_US.burx").toString().contains("Translated rule"));

        Map<?, ?> ids = data(Host.callApi("bal_query_ruleid", Map.of("appNumber", "dsn")));
        // bal_query_ruleid answers with a map from rule id to rule number for the app "dsn".
        assertEquals(number, ids.get(id));
    }

    @Test
    void onlySuperOrAdminUsersMayCall() {
        String id = rule("DSN-N" + System.nanoTime());
        RequestContext user = new RequestContext();
        user.setAccountId("100001");
        user.setUserId("77");
        // User 77 is neither super nor admin; the context stays set for this thread until finally
        // resets it.
        RequestContext.set(user);
        try {
            for (String api : new String[] {"bal_metal_reader", "bal_metal_writer", "bal_metal_file", "bal_query_ruleid"}) {
                // The same parameters go to every API; each must refuse with the same non-admin
                // message.
                ApiResult result = Host.callApi(api, Map.of("id", id, "tlangs", List.of("en_US")));
                assertFalse(result.isSuccess(), api);
                assertEquals("请求失败，当前用户非管理员，暂无权限。", result.getMessage());
            }
            // Naming user 77 in kd.super.user.id makes the same caller super, so the listing now
            // succeeds and contains the rule.
            System.setProperty("kd.super.user.id", "77");
            assertTrue(data(Host.callApi("bal_query_ruleid", Map.of("appNumber", "dsn"))).containsKey(id));
        } finally {
            System.clearProperty("kd.super.user.id");
            RequestContext.set(null);
        }
    }
}
