Feature: Login page

  Scenario: Open the login page
    Given the user "guest"

  Scenario Outline: Log in as <user>
    Given the user "<user>"

    Examples:
      | user  |
      | admin |
