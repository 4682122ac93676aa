/*
 * Shows one playing card built from four image layers: a background, a large suit picture, a small
 * suit icon and a rank glyph. The suit and rank come from XML attributes, the two setters, or a
 * packed short, and each path ends in updateView, which picks drawables for the current pair. With
 * no rank only the background image is shown. Otherwise the rank glyph is tinted black for spades
 * and clubs and red for hearts and diamonds.
 */
package com.torvator.offlinegambling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvator.offlinegambling.R;

public class PokerView extends LinearLayout {

	public enum PokerSuit {
		None, Spade/* 黑桃 */, Hearts/* 红心 */, Clubs/* 梅花 */, Diamonds/* 方块 */
	}

	/**
	 * PA to PK sit at ordinals 1 to 13, so setPoker can index values() by rank directly and init
	 * can read ordinals from XML.
	 */
	public enum PokerValue {
		None/* 没有 */, PA/* A */, P2/* 2 */, P3/* 3 */, P4/* 4 */, P5/* 5 */, P6/* 6 */, P7/* 7 */, P8/* 8 */, P9/* 9 */, P10/* 10 */, PJ/* J */, PQ/* Q */, PK/* K */
	}

	/**
	 * Both start as None, so only the background is shown until a rank is set.
	 */
	private PokerValue mPokerValue = PokerValue.None;
	private PokerSuit mPokerSuit = PokerSuit.None;

	private ImageView iv_background;
	private ImageView iv_foreground;
	private ImageView iv_value;
	private ImageView iv_type;

	/**
	 * Keeps init from inflating and adding the card layout a second time.
	 */
	private boolean initialized = false;

	public PokerView(Context context) {
		this(context, null);
	}

	public PokerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (!initialized) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PokerView, defStyle, 0);
			// The rank and the suit are both given as ordinals; each must be inside its enum's range.
			mPokerValue = PokerValue.values()[a.getInt(R.styleable.PokerView_pokerRank, PokerValue.None.ordinal())];
			mPokerSuit = PokerSuit.values()[a.getInt(R.styleable.PokerView_pokerSuit, PokerSuit.None.ordinal())];
			a.recycle();

			final View view = LayoutInflater.from(context).inflate(R.layout.layout_poker, null);
			iv_background = (ImageView) view.findViewById(R.id.iv_poker_bg);
			iv_foreground = (ImageView) view.findViewById(R.id.iv_poker_fg);
			iv_value = (ImageView) view.findViewById(R.id.iv_poker_value);
			iv_type = (ImageView) view.findViewById(R.id.iv_poker_type);

			// updateView uses the four image views, so it must run after they are found; the
			// inflated card is then added to this layout.
			updateView();
			addView(view);
			initialized = true;
		}
	}

	public void setPokerValue(PokerValue value) {
		// Redraws only when the rank actually changes; the suit is left unchanged.
		if (mPokerValue != value) {
			this.mPokerValue = value;
			updateView();
		}
	}

	public void setPokerSuit(PokerSuit suit) {
		if (mPokerSuit != suit) {
			this.mPokerSuit = suit;
			updateView();
		}
	}

	private void updateView() {
		// These stay 0 when the suit or rank is None; they are applied only when the rank is not
		// None.
		int foreground = 0, fg_type = 0;
		int font = 0;
		int theme = 0;
		switch (mPokerSuit) {
		case Spade:
			foreground = R.drawable.iconspade_big;
			fg_type = R.drawable.iconspade;
			theme = Color.BLACK;
			break;
		case Hearts:
			foreground = R.drawable.iconred_big;
			fg_type = R.drawable.iconred;
			theme = Color.RED;
			break;
		case Clubs:
			foreground = R.drawable.iconpeach_big;
			fg_type = R.drawable.iconpeach;
			theme = Color.BLACK;
			break;
		case Diamonds:
			foreground = R.drawable.iconblock_big;
			fg_type = R.drawable.iconblock;
			theme = Color.RED;
			break;
		default:
			break;
		}

		switch (mPokerValue) {
		case PA:
			font = R.drawable.cardnb1;
			break;
		case P2:
			font = R.drawable.cardnb2;
			break;
		case P3:
			font = R.drawable.cardnb3;
			break;
		case P4:
			font = R.drawable.cardnb4;
			break;
		case P5:
			font = R.drawable.cardnb5;
			break;
		case P6:
			font = R.drawable.cardnb6;
			break;
		case P7:
			font = R.drawable.cardnb7;
			break;
		case P8:
			font = R.drawable.cardnb8;
			break;
		case P9:
			font = R.drawable.cardnb9;
			break;
		case P10:
			font = R.drawable.cardnb10;
			break;
		case PJ:
			font = R.drawable.cardnb11;
			break;
		case PQ:
			font = R.drawable.cardnb12;
			break;
		case PK:
			font = R.drawable.cardnb13;
			break;
		default:
			break;
		}

		// A card with no rank hides every layer but the background, whatever its suit.
		if (mPokerValue == PokerValue.None) {
			iv_background.setImageResource(R.drawable.bg_card);
			iv_foreground.setVisibility(View.GONE);
			iv_type.setVisibility(View.GONE);
			iv_value.setVisibility(View.GONE);
		} else {
			iv_background.setImageResource(R.drawable.bg_card_gp);
			iv_foreground.setVisibility(View.VISIBLE);
			iv_type.setVisibility(View.VISIBLE);
			iv_value.setVisibility(View.VISIBLE);

			iv_foreground.setImageResource(foreground);
			iv_type.setImageResource(fg_type);
			iv_value.setImageResource(font);
			iv_value.setColorFilter(theme);
		}
	}

	/**
	 * 设置扑克
	 * 
	 * @param poker
	 *            5-8位表示花色,0-4位表示大小
	 */
	public void setPoker(short poker) {
		// For example, 0x10E gives suit (0x10E >> 5) & 0xF = 8, a spade, and rank 0x10E & 0x1F =
		// 14, which the step below turns into an ace.
		int suit = (poker >> 5) & 0XF;// 5-8
		int rank = poker & 0X1F;// 0-4

		// Only the codes 1, 2, 4 and 8 map to a suit; any other code leaves the previous suit in
		// place.
		switch (suit) {
		case 1:
			mPokerSuit = PokerSuit.Diamonds;
			break;
		case 2:
			mPokerSuit = PokerSuit.Clubs;
			break;
		case 4:
			mPokerSuit = PokerSuit.Hearts;
			break;
		case 8:
			mPokerSuit = PokerSuit.Spade;
			break;
		default:
			break;
		}
		
		// Rank 14 is treated as an ace, the same as rank 1.
		if (rank == 14) rank = 1;
		
		// The 5-bit mask keeps rank in 0..31, so 0 and 15..31 give None.
		if (rank < 0 || rank > 13) {
			mPokerValue = PokerValue.None;
		} else {
			mPokerValue = PokerValue.values()[rank];
		}

		// Unlike the two setters, this always redraws.
		updateView();
	}
}
