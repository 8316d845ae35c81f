// Stand-in for the conferencing client's framework: a renderer whose rendering is a Swing component.
package com.zenvotro.sharedlet;

import java.awt.Component;

public class JavaViewRenderer implements SharedletViewRenderer {
	private final Component m_component;

	public JavaViewRenderer(Component component, SharedletView view) {
		m_component = component;
	}

	public Object getRendering() {
		return m_component;
	}
}
