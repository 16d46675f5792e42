/*
 * Receives step increments from a provider; the service implements it.
 */
package com.draratia.service

interface StepCallback {
  fun onNewStepsReceived(newSteps: Int)
}
