// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Design metadata rows gathered under one id, written out as a deploy file.
 */
public class DeployMetadata {

    private String id;
    private final List<Object> designMetas = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public List<Object> getDesignMetas() {
        return designMetas;
    }

    /**
     * The file holds the id and the design rows (their bean properties) as JSON.
     */
    public DeployFile toDeployFile(String fileName) {
        JSONObject content = new JSONObject(true);
        content.put("id", id);
        content.put("designMetas", designMetas);
        DeployFile file = new DeployFile();
        file.setFileName(fileName);
        file.setFileContent(JSON.toJSONString(content, SerializerFeature.DisableCircularReferenceDetect));
        return file;
    }
}
