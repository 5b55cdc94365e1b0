/*
 * Registers the class rewriters with ModLauncher under the name "goetyawakenfix". Its lifecycle
 * hooks do nothing and it adds no scan resources, so its only effect is the transformer list it
 * returns.
 */
package com.bravavel.goetyawakenfix.transformer;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class GoetyAwakenFixTransformationService implements ITransformationService {
    @Override
    public String name() {
        return "goetyawakenfix";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // 不需要额外初始化
    }

    @Override
    public List<Resource> beginScanning(IEnvironment environment) {
        // No resources are returned, so nothing is added to the scan.
        return Collections.emptyList();
    }
    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
        // 不需要处理其他服务
    }
    @Override
    public List<ITransformer> transformers() {
        // Builds a new list with new transformer instances on every call, in the order listed.
        List<ITransformer> transformers = new ArrayList<>();
        transformers.add(new RaiderServantTransformer());
        transformers.add(new CultistServantTransformer());
        transformers.add(new AllyIrkTransformer());
        transformers.add(new AllyVexTransformer());
        return transformers;
    }
}
