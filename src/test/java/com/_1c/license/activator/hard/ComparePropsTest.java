/*
 * Checks CompareProps.getDiff by whole resource value: resources only in the argument are added,
 * those only in the receiver are removed, and equal sets give an empty diff.
 */
package com._1c.license.activator.hard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class ComparePropsTest
{
	private static CompareProps props(CompResource... resources)
	{
		// The OS family is fixed at LINUX so that only the resources differ between compared
		// sides.
		return new CompareProps$Builder().computerInfo(new ComputerInfo(Set.of(resources)), OsFamily.LINUX).build();
	}

	@Test
	public void diffNamesTheResourcesPresentInOnlyOneSide()
	{
		CompResource cpu = new CompResource("cpu", "2");
		CompResource mac = new CompResource("mac.eth0", "02:00");
		CompResource otherMac = new CompResource("mac.eth0", "02:01");

		ComparedComputerInfo diff = props(cpu, mac).getDiff(props(cpu, otherMac));
		assertEquals(Set.of(otherMac), diff.getAdded());
		assertEquals(Set.of(mac), diff.getRemoved());

		ComparedComputerInfo none = props(cpu, mac).getDiff(props(mac, cpu));
		assertTrue(none.getAdded().isEmpty() && none.getRemoved().isEmpty());
	}
}
