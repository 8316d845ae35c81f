/*
 * Checks the fixed description the sharedlet gives the framework: types, version, logic and view
 * entries, per-role capabilities and views, and moderatable names. The document types come from
 * the desktop unless the zenvotro.filetypes property lists them.
 */
package com.zenvotro.sdsharedlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenvotro.sharedlet.SharedletViewInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SDSharedletInfoTest {
	@Test
	public void supportedDocumentTypesComeFromTheDesktop() {
		assertArrayEquals(new String[] { "txt", "url" }, new SDSharedletInfo().getSupportedDocumentTypes());
		// The property is split on dots and the empty pieces are dropped, so "..doc.txt." gives
		// doc and txt. It is cleared in finally so later tests see the desktop's list again.
		System.setProperty("zenvotro.filetypes", "..doc.txt.");
		try {
			assertArrayEquals(new String[] { "doc", "txt" }, new SDSharedletInfo().getSupportedDocumentTypes());
		} finally {
			System.clearProperty("zenvotro.filetypes");
		}
	}

	@Test
	public void describesTheSharedlet() {
		SDSharedletInfo info = new SDSharedletInfo();
		assertEquals("application/x-sharedlet-sd", info.getMIMEType());
		assertArrayEquals(new String[] { "application/x-sharedlet-sd" }, info.getSupportedDataTypes());
		assertEquals(1.0, info.getVersion(), 0);
		assertEquals(1, info.getLogicInfos().size());

		// The view infos are expected in this order, control view first.
		SharedletViewInfo control = (SharedletViewInfo) info.getViewInfos().elementAt(0);
		SharedletViewInfo presentation = (SharedletViewInfo) info.getViewInfos().elementAt(1);
		assertEquals("Shared Display", control.getID());
		assertEquals(SDControlView.class.getName(), control.getClassName());
		assertEquals("sd_presentation_view", presentation.getID());
		assertEquals(SDPresentationView.class.getName(), presentation.getClassName());

		// Host holds all three capabilities and Participant none, yet both roles get both views.
		assertEquals(Arrays.asList("1:input_control", "annotation", "1:presentation"), info.getCapabilities());
		assertEquals(info.getCapabilities(), info.getRoleCapabilities("Host"));
		assertEquals(Arrays.asList(), info.getRoleCapabilities("Participant"));
		for (String role : new String[] { "Host", "Participant" })
			assertEquals(Arrays.asList("Shared Display", "sd_presentation_view"), info.getRoleViews(role));
		// Maps display name to capability; 1:presentation is not moderatable.
		Map<Object, Object> moderatable = new HashMap<>();
		moderatable.put("Input Control", "1:input_control");
		moderatable.put("Annotation", "annotation");
		assertEquals(moderatable, info.getModeratables());
	}
}
