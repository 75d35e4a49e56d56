// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.deploy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.isv.ISVService;
import kd.bos.metadata.balance.BalanceModelStore;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Stand-in internal: deploys a folder of metadata as the platform deploys an app. Its *.json
 * files are entity metadata (registered with their tables; those with a "balance" section are
 * then deployed as balance models) and its rules/*.json files update rules in the JSON form of
 * BalanceUpdateRuleTemplate, stored through BalanceUpdateRuleWriter (a rule that names no devType
 * or isv is stored as the current developer's original).
 */
public final class MetadataDeployer {

    private MetadataDeployer() {
    }

    /**
     * Creates the platform's registry tables (balance models, apps, update rules); the upgrade
     * services query them, so the host runs this when it starts, before them.
     */
    public static void prepareRegistry() {
        BalanceModelStore.ensureRegistry();
    }

    public static void deployFolder(Path folder) {
        prepareRegistry();
        MetadataServiceHelper.registerMetadataFolder(folder);
        for (Path file : jsonFiles(folder)) {
            JSONObject json = JSON.parseObject(read(file));
            if (json.containsKey("balance")) {
                BalanceModelStore.deploy(json);
            }
        }
        Path rules = folder.resolve("rules");
        if (!Files.isDirectory(rules)) {
            return;
        }
        BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
        for (Path file : jsonFiles(rules)) {
            BalanceUpdateRuleMetadata rule = (BalanceUpdateRuleMetadata) template.deserializeFromJSONString(read(file),
                    null);
            // as the rule designer saves a new rule: an original (devType "0") of this developer
            if (rule.getDevType() == null) {
                rule.setDevType("0");
            }
            if (rule.getIsv() == null) {
                rule.setIsv(ISVService.getISVInfo().getId());
            }
            Map<String, Object> result = BalanceUpdateRuleWriter.save(rule);
            if (!Boolean.TRUE.equals(result.get("success"))) {
                throw new IllegalStateException("update rule " + file.getFileName() + ": " + result.get("message"));
            }
        }
    }

    private static List<Path> jsonFiles(Path folder) {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> paths = Files.list(folder)) {
            paths.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().forEach(files::add);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the folder " + folder, e);
        }
        return files;
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
