package com.calvetro.mpp.data.sports.soccer;

import com.calvetro.mpp.data.sports.SportsEvent;

/**
 * A soccer match: its two teams, their scores and the half being played.
 */
public class SoccerEvent extends SportsEvent {
}
