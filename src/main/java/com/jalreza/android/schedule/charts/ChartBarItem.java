/*
 * Holds one chart row: a name plus planned and actual percentages, each paired with the color its
 * bar is drawn in.
 */
package com.jalreza.android.schedule.charts;

public class ChartBarItem {

	public String name;
	public int percentsPlanned;
	public int colorPlanned;
	public int percentsActual;
	public int colorActual;

	public ChartBarItem(String name, int percentsPlanned, int colorPlanned,
			int percentsActual, int colorActual) {
		super();
		this.name = name;
		this.percentsPlanned = percentsPlanned;
		this.colorPlanned = colorPlanned;
		this.percentsActual = percentsActual;
		this.colorActual = colorActual;
	}

}
