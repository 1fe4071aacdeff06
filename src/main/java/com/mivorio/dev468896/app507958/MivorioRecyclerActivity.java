/*
 * Base activity for list screens: onCreate finds the recycler view, installs a linear,
 * fixed-column or adaptive grid layout manager and decoration chosen by the subclass hooks, sets
 * the adapter from createAdapter, and then completes setup unless it is deferred. When returning
 * from another activity with shared element transitions, the entering transition is held until the
 * list is next about to draw. Going back halts any scroll in progress first.
 */
package com.mivorio.dev468896.app507958;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity
{
	/**
	 * Values expected from getLayoutType; any other value leaves the recycler without a layout
	 * manager.
	 */
	protected static final int LINEAR = 0;
	protected static final int GRID = 1;
	protected static final int GRID_ADAPTIVE = 2;
	/**
	 * Values expected from getDecorationType; grids honor both, while the linear layout only
	 * honors SEPARATOR.
	 */
	private static final int PADDING = 1;
	private static final int SEPARATOR = 2;
	protected RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter<?> adapter;

	protected abstract RecyclerView.Adapter<?> createAdapter();

	protected abstract int getColumnCount();

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutType();

	protected abstract int getColumnSpacing();

	protected abstract float getItemAspectRatio();

	protected abstract float getMinItemWidth();

	protected abstract int getMinColumns();

	protected abstract int getMaxColumns();

	protected abstract boolean isStretchEnabled();

	/**
	 * Any type other than PADDING or SEPARATOR adds no decoration.
	 */
	private static void applyItemDecoration(RecyclerView recyclerView, int decorationType, float decorationSize)
	{
		if (decorationType == PADDING)
		{
			recyclerView.addItemDecoration(new PaddingItemDecoration(recyclerView.getContext(), decorationSize));
		}
		else if (decorationType == SEPARATOR)
		{
			recyclerView.addItemDecoration(new SeparatorItemDecoration(recyclerView.getContext()));
		}
	}

	@Override
	public void onActivityReenter(int resultCode, Intent data)
	{
		super.onActivityReenter(resultCode, data);

		if (useSharedElementTransitions)
		{
			// Holding the transition lets the list lay out its items before the returning shared
			// element is placed; the listener removes itself, so it runs only on the first
			// pre-draw.
			supportPostponeEnterTransition();

			// Resume the transition once the list is about to be drawn.
			recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public final boolean onPreDraw()
				{
					recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

					supportStartPostponedEnterTransition();
					return true;
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		// Checked because the field stays null if the view was never found.
		if (recyclerView != null)
			recyclerView.stopScroll();

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Relies on super.onCreate having set a content view containing R.id.recycler; otherwise
		// this is null and the next line throws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		if (getLayoutType() == GRID)
		{
			layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
			recyclerView.setLayoutManager(layoutManager);

			applyItemDecoration(recyclerView, getDecorationType(), getDecorationSize());
		}
		else if (getLayoutType() == GRID_ADAPTIVE)
		{
			layoutManager = new AdaptiveGridLayoutManager(this, getMinColumns(), getMaxColumns(), getColumnSpacing(),
					getItemAspectRatio(), getMinItemWidth(), isStretchEnabled());
			recyclerView.setLayoutManager(layoutManager);

			applyItemDecoration(recyclerView, getDecorationType(), getDecorationSize());
		}
		else if (getLayoutType() == LINEAR)
		{
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

			RecyclerView recyclerView = this.recyclerView;
			// Local cast so the divider can match the linear manager's orientation.
			LinearLayoutManager layoutManager = ((LinearLayoutManager) this.layoutManager);

			if (getDecorationType() == SEPARATOR)
			{
				recyclerView.addItemDecoration(
						new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
			}
		}

		// Created after the layout manager so the adapter is attached to a fully configured list.
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);

		// Setup completes now unless shouldDeferSetup returns true and no setup has been requested
		// yet.
		if (!shouldDeferSetup(this) || setupRequested)
			completeSetup();
	}

	/**
	 * Both lifecycle overrides only delegate to the superclass.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
