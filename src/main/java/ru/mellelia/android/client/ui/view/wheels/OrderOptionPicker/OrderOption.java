/*
 * Pairs an option value with the title and description shown for it in a wheel. Equality and hash
 * go by title only, and equals compares the title with the other object's toString, so an
 * OrderOption equals a String with the same text.
 */
package ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker;

public class OrderOption
{
	private Object option;
	private String title;
	private String description;

	public OrderOption(Object option)
	{
		// Uses the option's toString as the title with an empty description; a null option throws
		// NullPointerException here.
		this(option, option.toString(), "");
	}

	public OrderOption(Object option, String title, String description)
	{
		this.option = option;
		this.title = title;
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public Object getOption()
	{
		return option;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public boolean equals(Object object)
	{
		return title.equals(object.toString());
	}

	@Override
	public int hashCode()
	{
		return title.hashCode();
	}

	@Override
	public String toString()
	{
		return title;
	}
}
