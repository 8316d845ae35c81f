package com.zenvotro.sdsharedlet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A presentation view made while no sharedlet is registered finds neither its control view nor its services. */
public class BlankPageTest {
	@Test
	public void aViewWithoutItsControlViewAndServicesActivatesToABlankPage() {
		SDPresentationView view = new SDPresentationView();
		// Nothing is registered here, so activation must start no event listener thread, yet still
		// makes the Java renderer.
		view.activate();
		assertNull(view.getEventListenerThread());
		assertNotNull(view.getRenderer(SDPresentationView.JAVA_RENDERER_MIME));
		view.deactivate();
	}
}
