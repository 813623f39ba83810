// Stand-in for the hybrid runtime's plug-in base class (the host program is not rebuilt here).
// The host creates a feature's class by the name in assets/data/dcloud_properties.xml.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
