package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.Set;

/**
 * Extension run after a manual estimate end on the change platform. The class named by the
 * parameter ECNEstimateEndExecPlugin is created with its no-argument constructor and given the
 * eco BOM entry ids that ended; it returns a result text for the log.
 */
public abstract class AbstractEstimateEndExtPlugin {

    public abstract String exec(Set<Long> ecoBomEntryIds);
}
